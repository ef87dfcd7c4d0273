/*
 * Wizard page for installing the XMLBeans builder facet. It shows one tab with two generated-root
 * text fields and another tab with XML options, and it checks the two roots against each other as
 * the user types. Each result goes through statusChanged to a shared status listener, whose answer
 * decides whether the page is complete. setConfig must run before createControl, because building
 * the tabs reads the prefs it sets. transferStateToConfig needs the widgets that createControl
 * builds.
 */
package com.bea.workshop.xmlbeans.ui.wizards;

import com.bea.workshop.common.builder.ui.IStatusListener;
import com.bea.workshop.common.builder.ui.StatusListener;
import com.bea.workshop.xmlbeans.core.GenRootValidator;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacetConfiguration;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.ui.XMLBeansBuilderUIPlugin;
import com.bea.workshop.xmlbeans.ui.XmlOptionsComposite;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.common.project.facet.ui.AbstractFacetWizardPage;

public class XMLBeansBuilderFeatureInstallPage extends AbstractFacetWizardPage
		implements IStatusListener {

    /**
     * Comes from the facet configuration in setConfig and supplies the starting root paths and the
     * preference store for the options tab.
     */
    private XMLBeansPrefs prefs;

	private Label genRootLabel;

	private Text genRoot;

	private Label genClassRootLabel;

	private Text genClassRoot;

	private XmlOptionsComposite optionsComposite;

    private StatusListener statusListener;

    /**
     * A system color obtained from the display, shared by the root labels and the options tab for
     * error highlighting.
     */
    private Color errorColor;
    private XMLBeansBuilderFacetConfiguration xbeansConfig;

    public XMLBeansBuilderFeatureInstallPage() {
        super("xmlbeans.install.page"); //$NON-NLS-1$
		setTitle(XMLBeansBuilderUIPlugin.getResourceString("feature-wizard-title")); //$NON-NLS-1$
		setDescription(XMLBeansBuilderUIPlugin.getResourceString("feature-details")); //$NON-NLS-1$  
        // Created in the constructor so statusChanged can delegate before any controls exist.
        statusListener = new StatusListener(this);
    }

	public void setConfig(Object config) {
		// Any config object of another type fails here with a ClassCastException.
		xbeansConfig = (XMLBeansBuilderFacetConfiguration)config;
		this.prefs = xbeansConfig.getXMLBeansPrefs();
	}
	
	public void transferStateToConfig() {
		// The root fields go straight into the configuration, while the options composite writes
		// its values to its preference store itself.
		xbeansConfig.setGenRoot(Path.fromOSString(genRoot.getText()));
		xbeansConfig.setGenClassRoot(Path.fromOSString(genClassRoot.getText()));
		xbeansConfig.setSchemaTypeName(optionsComposite.getSchemaTypeName());
		optionsComposite.updatePrefsFromUI();
	}
    @Override
    public void createControl(Composite parent) {

        // Must be set before createXmlOptionsTab, which passes this color to the options
        // composite.
        errorColor = parent.getDisplay().getSystemColor(SWT.COLOR_RED);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setFont(parent.getFont());

		TabFolder tabFolder = new TabFolder(composite, SWT.LEFT);

		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		tabFolder.setFont(composite.getFont());

		createGenRootTab(tabFolder);

		createXmlOptionsTab(tabFolder);

		// The roots tab was added first, so index 0 opens it.
		tabFolder.setSelection(0);
		
		setControl(composite);
	}

	private void createGenRootTab(TabFolder tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setControl(composite);
		item.setText(XMLBeansBuilderUIPlugin.getResourceString("generated-roots-prefs")); //$NON-NLS-1$

		Label label = new Label(composite, SWT.LEFT | SWT.WRAP);
		label.setText(XMLBeansBuilderUIPlugin.getResourceString("gen-root-paths")); //$NON-NLS-1$
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);

		genRootLabel = new Label(composite, SWT.NONE);
		genRootLabel.setText(XMLBeansBuilderUIPlugin.getResourceString("gen-root")); //$NON-NLS-1$
		genRootLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		genRoot = new Text(composite, SWT.BORDER);
		// The starting text is the portable form of the stored path, which uses '/' separators.
		genRoot.setText(prefs.getGenRoot().toPortableString());
		genRoot.setLayoutData(gdhfill());

        // Each root is checked against the other, so editing one re-validates both labels and
        // statuses.
        ModifyListener genSrcRootListener = new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                validateRoot("gen_root", genRootLabel, genRoot, genClassRoot); //$NON-NLS-1$
                // Guards against the listener running before the second field has been created
                // further down.
                if (genClassRoot != null)
                    validateRoot("default_output", genClassRootLabel, genClassRoot, genRoot); //$NON-NLS-1$
            }
        };
		genRoot.addModifyListener(genSrcRootListener);

		genClassRootLabel = new Label(composite, SWT.NONE);
		genClassRootLabel.setText(XMLBeansBuilderUIPlugin.getResourceString("gen-class-root")); //$NON-NLS-1$
		genClassRootLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		genClassRoot = new Text(composite, SWT.BORDER);
		genClassRoot.setText(prefs.getGenClassRoot().toPortableString());
		genClassRoot.setLayoutData(gdhfill());

        ModifyListener binaryRootListener = new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Validates its own field first, then the other one, mirroring the order in the
                // gen root listener.
                validateRoot("default_output", genClassRootLabel, genClassRoot, genRoot); //$NON-NLS-1$
                validateRoot("gen_root", genRootLabel, genRoot, genClassRoot); //$NON-NLS-1$
			}
		};
		genClassRoot.addModifyListener(binaryRootListener);

	}

	private void createXmlOptionsTab(TabFolder tabFolder) {
		optionsComposite =
				new XmlOptionsComposite(this, tabFolder, prefs
						.getPrefsStore(), this, GenRootValidator.OK_STATUS,
						errorColor, context.getProjectName());
		optionsComposite.createControls();

		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setControl(optionsComposite);
		item.setText(XMLBeansBuilderUIPlugin.getResourceString("xmloptions-prefs")); //$NON-NLS-1$
	}

	private static GridData gdhfill() {
		return new GridData(GridData.FILL_HORIZONTAL);
	}

    private void validateRoot(String prefName, Label label, Text root,
            Text otherRoot) {

		Color color = null;

        // The other root's text is passed when that field exists, otherwise null, so a single root
        // can still be validated.
        IStatus status = GenRootValidator.validate(root.getText(), otherRoot != null ? otherRoot.getText() : null);
		if (status.getSeverity() == IStatus.ERROR) {
			color = errorColor;
		}

        // A null foreground restores the default label color, so correcting an error clears the
        // red.
        label.setForeground(color);

        statusChanged(prefName, status);
    }

    @Override
    public boolean statusChanged(String controlId, IStatus status) {
        // Any status that is not an error is replaced by an OK status carrying the page
        // description, so warnings and infos reach the listener as plain OK.
        if (!status.matches(IStatus.ERROR))
            status = new Status(IStatus.OK, "com.bea.workshop.xmlbeans.ui", 0, //$NON-NLS-1$
                    XMLBeansBuilderUIPlugin.getResourceString("feature-details"), null); //$NON-NLS-1$
        boolean result = statusListener.statusChanged(controlId, status);
		// Page completion follows the listener's combined result for all controls, not just the
		// one that changed.
		setPageComplete(result);
        return result;
    }

}
