/*
 * Builds the XMLBeans tab of a Java project's properties, where the user edits the generated
 * source root, the generated class root and the XML options, and decides whether saved changes
 * need a rebuild or a clean. createSubclassControls builds both tabs and registers the page as a
 * JDT element listener, and dispose removes it again. When a change to this project's classpath is
 * reported, both root editors are re-validated on the UI thread. Each root editor checks its text
 * with GenRootValidator and reports its status to the page under its preference name. A hyperlink
 * opens the facets properties, and performOk refuses to finish while the facet state differs from
 * the one the page started with.
 */
package com.bea.workshop.xmlbeans.ui;

import com.bea.workshop.common.builder.core.BuilderEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;
import com.bea.workshop.common.builder.ui.BuilderPathPropertyPage;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.xmlbeans.core.GenRootValidator;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacet;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * Configuration page for XMLBeans, displayed as a tab on the
 * Java project property pages.
 */
public final class XMLBeansPropertyPage extends BuilderPathPropertyPage
      implements IElementChangedListener {

   /**
    * Shared OK status: getStatus(null) returns it to clear an editor's error, and it is handed to
    * the options tab. It is static, so every instance of the page uses the same object.
    */
   private static IStatus okStatus =
         new Status( IStatus.OK, 
                          "com.bea.workshop.common.builder.ui",
                          IStatus.OK,
                          XMLBeansBuilderPlugin.getResourceString("builder-name"),
                          null);
   /**
    * Used both as the page to open and as the only entry in the dialog's page filter, so the
    * dialog shows just the facets page.
    */
   private static final String FACETS_PREFS_PAGE_ID =
         "org.eclipse.wst.common.project.facet.ui.internal.FacetsPropertyPage";


   // Returns the unique ID of the XMLBeans builder this page controls
   protected String getBuilderId() {
      // Identifies the builder to the base page; it has to match the ID the builder is registered
      // under.
      return "com.bea.workshop.xmlbeans.core.XMLBeansBuilder";
   }

   /**
    * Uses the same resource key as the message of okStatus.
    */
   protected String getBuilderName() {
      return XMLBeansBuilderPlugin.getResourceString("builder-name");
   }
   
   /* (non-Javadoc)
    * @see com.bea.workshop.common.builder.ui.BuilderPathPropertyPage#supportBuilderEnableDisable()
    */
   public boolean supportBuilderEnableDisable() {
      // Enabling or disabling is offered only when the project lacks the module-core nature. If
      // hasNature throws, the exception is logged and the method falls through to false.
      try {
         return !getProject().hasNature("org.eclipse.wst.common.modulecore.ModuleCoreNature");
      }
      catch (CoreException ce) {
         LoggingService.logException(XMLBeansBuilderUIPlugin.getDefault(), ce);
      }
      return false;
   }
   
   /**
    * link is stored in a field so that performOk and setVisible can show or hide it later. It
    * starts hidden when fHasBuilder is already true.
    */
   public void createBuilderEnableInstructionsControl(Composite composite) {
      // Create the control used to link to the facet-based project preferences
      link = new Hyperlink(composite, SWT.NONE);
      link.setUnderlined(true);
      link.setForeground(JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR));
      link.setText(XMLBeansBuilderUIPlugin.getString("facet-preferencesPage-link"));
      link.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      link.setVisible(!fHasBuilder);
      link.addHyperlinkListener(new HyperlinkAdapter() {
         public void linkActivated(HyperlinkEvent e) {
            // The facet check below runs only after open() returns, so it sees whatever the user
            // did in the facets dialog.
            PreferencesUtil.createPropertyDialogOn(getShell(), getProject(), FACETS_PREFS_PAGE_ID, new String[] {FACETS_PREFS_PAGE_ID}, null).open();

            // check to see if we now have the facet installed, and if so modify this instance of the UI.
            if (checkForFacet()) {
               // Reloads the source paths from the stored prefs, then calls setVisible(true) so
               // the root editors and options load if they have not yet, and the link visibility
               // is refreshed. fHasBuilder is not changed here; performOk compares against it
               // later.
               reloadSourcePaths();
               setVisible(true);
            }
         }

         // While the pointer is over the link it takes the active hyperlink color; linkExited
         // restores the normal one.
         public void linkEntered(HyperlinkEvent e) {
            ((Hyperlink)e.widget).setForeground(
                  JFaceResources.getColorRegistry().get(JFacePreferences.ACTIVE_HYPERLINK_COLOR));
         }

         public void linkExited(HyperlinkEvent e) {
            ((Hyperlink)e.widget).setForeground(
                  JFaceResources.getColorRegistry().get(JFacePreferences.HYPERLINK_COLOR));
         }
      });
   }

   /**
    * Reads the project's XMLBeans prefs afresh and pushes their default output and source paths
    * into the source-path control. If loading fails, the exception is logged and the control and
    * fOldPrefs keep their old values. Replacing fOldPrefs makes later comparisons measure changes
    * against the reloaded prefs rather than the ones the page opened with.
    */
   private void reloadSourcePaths() {
      BuilderPathPrefs updatedPrefs = new XMLBeansPrefs(this.getProject());
      // Load the updated prefs from the project
      try {
         updatedPrefs.load();
      }
      catch (CoreException ce) {
         LoggingService.logException("com.bea.workshop.xmlbeans.ui", ce);
         return;
      }

      // Update the XMLBeans source paths list with the new list.
      this.sourcePathsControl.init(updatedPrefs.getDefaultOutput(), updatedPrefs.getSourcePaths().toArray(new IClasspathEntry[0]));

      // Release the old member as it's unused now.
      fOldPrefs = updatedPrefs;
   }

   
   /**
    * Each call builds and loads a new XMLBeansPrefs for the page's project; nothing is cached.
    */
   protected IBuilderPrefs getPreferences() {
      XMLBeansPrefs prefs = new XMLBeansPrefs(this.getProject());
      prefs.load();
      return prefs;
   }

   protected boolean enableSrcPathOutputs() {
      return false;
   }

   protected BuilderEnabler[] getBuilderEnablers() {
      return new BuilderEnabler[]{new XMLBeansEnabler()};
   }


   /**
    * Result codes are 0 for no change, 1 for rebuild and 3 for clean. A non-zero result from the
    * options tab wins outright. Otherwise a differing root gives 3, because each root mismatch
    * sets both flags. Example: stored gen_root ".xbean_src", editor text "gen", options 0 gives 3;
    * the same root change with options returning 1 gives 1.
    */
   public int compareSubclassPrefs(BuilderPathPrefs oldPrefs) {
      XMLBeansPrefs xbeansPrefs = (XMLBeansPrefs) oldPrefs;
      boolean prefsChanged = false;
      boolean cleanRequired = false;
      
      // handle when this is initializing
      if (genRoot == null || genClassRoot == null || optionsComposite == null)
         return 0;
      
      // The genRoot and genClassRoot setting don't get stored with the BuilderPathPrefs
      // object, so we need to use the prefs nodes directly to access them.
      if (!xbeansPrefs.getPrefsNode().get("gen_root", ".xbean_src")
            .equals(genRoot.getStringValue())) {
         prefsChanged = true;
         cleanRequired = true;
      }

      if (!xbeansPrefs.getPrefsNode().get("default_output", ".xbean_bin")
            .equals(genClassRoot.getStringValue()))
      {
         prefsChanged = true;
         cleanRequired = true;
      }

      // 0 = same prefs, 1 = rebuild required, 3 = clean required
      int optionsResult = this.optionsComposite.comparePrefs(xbeansPrefs);
      if (optionsResult != 0)
         return optionsResult;
      else if (prefsChanged) {
         if (cleanRequired)
            return 3;
         else
            return 1;
      }

      return 0;
   }
   
   /**
    * errorColor must be set before the roots tab is built, because each GenRootFieldEditor copies
    * the color in its constructor. display is captured before the listener is registered, because
    * elementChanged needs it as soon as events can arrive. The options tab is added last, so it
    * comes second in the folder.
    */
   protected void createSubclassControls(TabFolder folder,
                                         BuilderPathPrefs oldPrefs)
   {
      // Store the error color for use in controls.
      errorColor = folder.getDisplay().getSystemColor(SWT.COLOR_RED);
      addGeneratedRootsTab(folder, (XMLBeansPrefs) oldPrefs);

      display = getShell().getDisplay();

      JavaCore.addElementChangedListener(this);

      addXmlOptionsTab(folder);
   }

   
   /* (non-Javadoc)
    * @see org.eclipse.jface.dialogs.DialogPage#dispose()
    */
   public void dispose() {
      // Unregisters from JavaCore so that element events are no longer delivered to a page whose
      // widgets are gone.
      JavaCore.removeElementChangedListener(this);
      super.dispose();
   }

   /* (non-Javadoc)
    * @see org.eclipse.jdt.core.IElementChangedListener#elementChanged(org.eclipse.jdt.core.ElementChangedEvent)
    */
   public void elementChanged(ElementChangedEvent event) {
      // Only POST_CHANGE deltas are checked. The validation is posted with asyncExec so that it
      // touches the widgets on the display's thread instead of the thread that delivered the
      // event.
      if (event.getType() == ElementChangedEvent.POST_CHANGE) {
         if (classpathChanged(event.getDelta())) {
            display.asyncExec( new Runnable() {
               public void run() {
                  if (checkForBuilder()) {
                     genRoot.validateAndUpdateStatus();
                     genClassRoot.validateAndUpdateStatus();
                  }
               }
            });
         }
      }
   }

   /**
    * Walks a JDT delta for a CHANGED entry on this page's project. A model-level delta with
    * changed children recurses into those children. A project delta for this page's project counts
    * when it carries F_CLASSPATH_CHANGED or a resource delta for the .classpath file. Any other
    * element type, any other project, and added or removed deltas all give false.
    */
   private boolean classpathChanged(IJavaElementDelta delta) {
      if (delta.getKind() == IJavaElementDelta.CHANGED) {
         int flags = delta.getFlags();
         IJavaElement element = delta.getElement();
         if (element instanceof IJavaModel) {
            if ((flags & IJavaElementDelta.F_CHILDREN) == IJavaElementDelta.F_CHILDREN) {
               IJavaElementDelta[] children = delta.getChangedChildren();
               for (int i = 0; i < children.length; i++) {
                  if (classpathChanged(children[i])) {
                     return true;
                  }
               }
            }
         }
         else if (element instanceof IJavaProject) {
            IJavaProject jproject = (IJavaProject) element;
            IProject eventProject = jproject.getProject();
            if (eventProject.equals(getProject())) {
               if ((flags & IJavaElementDelta.F_CLASSPATH_CHANGED) != 0) {
                  return true;
               }
               else {
                  IResourceDelta[] deltas = delta.getResourceDeltas();
                  if (deltas != null) {
                     for (int i = 0; i < deltas.length; i++) {
                        // The project-relative path of the project's .classpath file has that name
                        // as its only segment, so the match is on the whole path string.
                        if (deltas[i].getProjectRelativePath().toString().equals(".classpath")) {
                           return true;
                        }
                     }
                  }
               }
            }
         }
      }
      return false;
   }

   

   /* (non-Javadoc)
    * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
    */
   public void performDefaults() {
      // Resets the roots to the same defaults that addGenRootControl seeds and
      // compareSubclassPrefs falls back to, then resets the options tab. Apply is enabled
      // afterwards so the reset values can be saved.
      super.performDefaults();
      if (genRoot != null || genClassRoot != null || optionsComposite != null) {
         genRoot.setStringValue(".xbean_src");
         genClassRoot.setStringValue(".xbean_bin");
         optionsComposite.performDefaults();
      }
      enableApplyButton();
   }

   /**
    * A container composite holds a three-column grid; numCols is also passed to each editor's
    * fillIntoGrid so that label, text and button fill one row. The overview label spans all three
    * columns, and its width hint gives the wrapped text a fixed width.
    */
   private void addGeneratedRootsTab(TabFolder folder, XMLBeansPrefs oldPrefs) {
      Composite container = new Composite(folder, SWT.NONE);
      container.setLayout( new GridLayout() );
      Composite parent = new Composite(container, SWT.NONE);
      int numCols = 3;
      parent.setLayout(new GridLayout(numCols, false));

      TabItem tab = new TabItem(folder, SWT.NONE);
      tab.setControl(container);
      tab.setText(XMLBeansBuilderUIPlugin.getResourceString("generated-roots-prefs"));

      Label overview = new Label(parent, SWT.LEFT | SWT.WRAP | SWT.SHADOW_OUT);
      GridData gd = new GridData();
      gd.horizontalSpan = 3;
      gd.verticalSpan = 1;
      gd.widthHint = 400;
      overview.setLayoutData(gd);
      overview.setText(XMLBeansBuilderUIPlugin.getResourceString("gen-root-path-overview"));
      
      // No partner root is passed here; only the class root is validated against the source root,
      // so editing the source root re-validates the class root as well.
      genRoot = addGenRootControl(oldPrefs,
                                  null,
                                  parent,
                                  true, // source root
                                  "gen_root",
                                  ".xbean_src",
                                  XMLBeansBuilderUIPlugin.getResourceString("gen-root"),
                                  XMLBeansBuilderUIPlugin.getResourceString("invalid-gen-root"),
                                  XMLBeansBuilderUIPlugin.getResourceString("set-gen-root"),
                                  numCols,
                                  getProject());

      // The class root gets genRoot as its partner, so GenRootValidator sees the source root's
      // current text when it checks the class root.
      genClassRoot = addGenRootControl(oldPrefs,
                                       genRoot,
                                       parent,
                                       false, // not source root
                                       "default_output",
                                       ".xbean_bin",
                                       XMLBeansBuilderUIPlugin.getResourceString("gen-class-root"),
                                       XMLBeansBuilderUIPlugin.getResourceString("invalid-gen-class-root"),
                                       XMLBeansBuilderUIPlugin.getResourceString("set-gen-class-root"),
                                       numCols,
                                       getProject());
      genRoot.getTextControl(parent).addModifyListener(e -> genClassRoot.validateAndUpdateStatus());
   }

   /**
    * The options composite receives the page's preference store, the shared OK status and the
    * error color. createControls runs before the composite is set as the tab's control.
    */
   private void addXmlOptionsTab(TabFolder folder) {
      optionsComposite = new XmlOptionsComposite(this,
                                                 folder,
                                                 getPreferenceStore(),
                                                 this,
                                                 okStatus,
                                                 errorColor,
                                                 getProject().getName());
      optionsComposite.createControls();

      TabItem tab = new TabItem(folder, SWT.NONE);
      tab.setControl(optionsComposite);
      tab.setText(XMLBeansBuilderUIPlugin.getResourceString("xmloptions-prefs"));
   }

   /**
    * When the store has an empty value for prefName, the default is written first, so load() shows
    * it. Example: with no "gen_root" stored, the editor opens on ".xbean_src". Empty text is then
    * rejected, and unspecifiedErrorMessage is the message shown for it.
    */
   private GenRootFieldEditor addGenRootControl(XMLBeansPrefs prefs,
                                                DirectoryFieldEditor otherGenRoot,
                                                Composite composite,
                                                boolean srcRoot,
                                                String prefName,
                                                String defaultRoot,
                                                String label,
                                                String unspecifiedErrorMessage,
                                                String changeText,
                                                int numCols,
                                                IProject project)
   {
      if (getPreferenceStore().getString(prefName).equals(""))
         getPreferenceStore().setValue(prefName, defaultRoot);
      GenRootFieldEditor editor =
            new GenRootFieldEditor(prefName, label, composite, otherGenRoot, prefs, srcRoot, getJavaProject(), errorColor, this);
      editor.setEmptyStringAllowed(false);
      editor.setErrorMessage(unspecifiedErrorMessage);
      editor.setChangeButtonText(changeText);
      initFieldEditor(editor, composite, numCols);
      return editor;
   }

   /**
    * Directory editor whose text is checked by GenRootValidator, together with an optional partner
    * root, the source-root flag, the Java project and the prefs. Errors go to the page through
    * statusChanged, keyed by preference name, and the label turns red.
    */
   private static class GenRootFieldEditor extends DirectoryFieldEditor {
      private DirectoryFieldEditor otherGenRoot;
      private XMLBeansPrefs prefs;
      private boolean srcRoot;
      private IJavaProject javaProject;
      private Color errorColor;
      private XMLBeansPropertyPage xbeansPropPage;

      private GenRootFieldEditor(String prefName,
                                 String label,
                                 Composite composite,
                                 DirectoryFieldEditor otherGenRoot,
                                 XMLBeansPrefs prefs,
                                 boolean srcRoot,
                                 IJavaProject javaProject,
                                 Color errorColor,
                                 XMLBeansPropertyPage xbeansPropPage)
      {
         super(prefName, label, composite);
         this.otherGenRoot = otherGenRoot;
         this.prefs = prefs;
         this.srcRoot = srcRoot;
         this.javaProject = javaProject;
         this.errorColor = errorColor;
         this.xbeansPropPage = xbeansPropPage;
      }

      /**
       * Whatever strategy is requested, validation stays on every key stroke.
       */
      public void setValidateStrategy(int strategy) {
         super.setValidateStrategy(VALIDATE_ON_KEY_STROKE);
      }

      /**
       * An ERROR status is shown and an OK status clears the editor's error. Any other severity,
       * such as the CANCEL returned for a disposed text field, leaves the current display as it
       * is.
       */
      public void validateAndUpdateStatus() {
         IStatus status = validate();
         if (status.getSeverity() == IStatus.ERROR) {
            String msg = status.getMessage();
            setErrorMessage(msg);
            showErrorMessage(msg);
         }
         else if (status.getSeverity() == IStatus.OK) {
            clearErrorMessage();
         }
      }

      /**
       * Reads the raw text rather than the stored value, so it judges exactly what is being typed.
       * The partner's value is read fresh on each call.
       */
      protected boolean doCheckState() {
         String genRootStr = getTextControl().getText();
         String otherGenRootStr = null;
         if (otherGenRoot != null)
            otherGenRootStr = otherGenRoot.getStringValue();

         IStatus status = GenRootValidator.validate(genRootStr, otherGenRootStr, srcRoot, javaProject, prefs);
         if (status.getSeverity() == IStatus.ERROR) {
            setErrorMessage(status.getMessage());
            return false;
         }
         return true;
      }
      
      /**
       * Returns CANCEL_STATUS when the text field is missing or disposed, for example when a
       * queued asynchronous revalidation runs after the page's widgets are gone.
       * validateAndUpdateStatus then does nothing.
       */
      private IStatus validate() {
         Text text = getTextControl();
         if (text != null && !text.isDisposed()) {
            String genRootStr = text.getText();
            String otherGenRootStr = null;
            if (otherGenRoot != null)
               otherGenRootStr = otherGenRoot.getStringValue();

            return GenRootValidator.validate(genRootStr, otherGenRootStr, srcRoot, javaProject, prefs);
         }
         return Status.CANCEL_STATUS;
      }

      /**
       * Reporting under the preference name lets the page track each editor's error on its own, so
       * one editor clearing does not hide the other's error.
       */
      protected void showErrorMessage(String msg) {
         xbeansPropPage.statusChanged(getPreferenceName(),
                                      XMLBeansPropertyPage.getStatus(msg));
         getLabelControl().setBackground(errorColor);
      }

      protected void clearErrorMessage() {
         xbeansPropPage.statusChanged(getPreferenceName(),
                                      XMLBeansPropertyPage.getStatus(null));
         getLabelControl().setBackground(null);
      }

      /**
       * The directory dialog starts at the project's location. An accepted directory is mapped to
       * its workspace container. If it lies inside this project, the leading project segment is
       * dropped. Example: project "p" at /ws/p, chosen /ws/p/gen, full path /p/gen, result "gen".
       * A null result, on cancel or rejection, leaves the text as it was.
       */
      protected String changePressed() {
         File f = new File(getTextControl().getText());
         if (!f.exists())
            f = javaProject.getProject().getLocation().toFile();
         DirectoryDialog dirDialog = new DirectoryDialog(getShell());
         dirDialog.setFilterPath(javaProject.getProject().getLocation().toPortableString());
         String selectedDir = dirDialog.open();
         if (selectedDir != null) {
            IPath path = new Path(selectedDir);
            if (checkPath(path)) {
               IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(path);
               IPath workspaceRelativePath = container.getFullPath();
               if (javaProject.getProject().getFullPath().isPrefixOf(workspaceRelativePath))
                  return workspaceRelativePath.removeFirstSegments(1).toPortableString();
               return workspaceRelativePath.toPortableString();
            }
         }
         return null;
      }

      /**
       * Only absolute paths are checked: one outside the project's location is refused with an
       * error box. Relative paths are accepted as they are.
       */
      protected boolean checkPath(IPath path) {
         if (path.isAbsolute()) {
            if (!javaProject.getProject().getLocation().isPrefixOf(path)) {
               MessageBox message = new MessageBox(this.getShell(), SWT.ICON_ERROR | SWT.OK);
               message.setMessage(XMLBeansBuilderPlugin.getResourceString("path-not-in-project"));
               message.open();
               return false;
            }
         }

         return true;
      }

      /**
       * Calls doStore directly, so the text is written to the store even when the editor presents
       * the default value.
       */
      public void store() {
         super.doStore();
      }
   }

   /**
    * Registers defaultValue as the store default, then builds a checkbox editor that reports
    * errors to the page and colors its label the same way the root editors do.
    */
   protected BooleanFieldEditor addBooleanFieldEditor(Composite composite,
                                                                String prefName,
                                                                boolean defaultValue,
                                                                String label,
                                                                int numCols)
   {
      getPreferenceStore().setDefault(prefName, defaultValue);
      BooleanFieldEditor editor = new BooleanFieldEditor(prefName, label, composite) {
         protected void showErrorMessage(String msg) {
            statusChanged(prefName, getStatus(msg));
            getLabelControl().setBackground(errorColor);
         }
         
         protected void clearErrorMessage() {
            statusChanged(prefName, getStatus(null));
            getLabelControl().setBackground(null);
         }
         
         // Calls doStore directly here too, so the current value is written even when it equals
         // the default.
         public void store() {
            super.doStore();
         }
      };
      initFieldEditor(editor, composite, numCols);
      return editor;
   }

   /**
    * A null message maps to the shared okStatus. Otherwise a new ERROR status is built that
    * carries the message and the UI plugin ID.
    */
   private static IStatus getStatus(String msg) {
      if (msg == null)
         return okStatus;
      return new Status(IStatus.ERROR, 
                        "com.bea.workshop.xmlbeans.ui",
                        IStatus.OK,
                        msg,
                        null);
   }

   /**
    * Page and store must be set before load(), which reads the value from the store. fillIntoGrid
    * creates the widgets in the parent's grid.
    */
   private void initFieldEditor(FieldEditor editor, Composite parent, int numColumns) {
      editor.setPage(this);
      editor.setPreferenceStore(getPreferenceStore());
      editor.fillIntoGrid(parent, numColumns);
      editor.load();
   }

   /**
    * Writes both roots to the preference store, then has the options tab copy its UI state into
    * the prefs.
    */
   protected void updateSubclassPrefsFromUI(BuilderPathPrefs prefs) {
      genRoot.store();
      genClassRoot.store();
      optionsComposite.updatePrefsFromUI();
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.preference.PreferencePage#performOk()
    */
   public boolean performOk() {
      //  Filter out the cases where the property page is closed without ever having been primed
      if (fFolder == null)
         return true;

      // Check to see if a change of state with respect to the facet has taken place, and if so, disallow further
      // OK button action.
      try {
         // The facet check is skipped when ProjectFacetsManager returns no faceted project. A
         // CoreException is logged, and OK then goes on to the base page.
         IFacetedProject facetedProject = ProjectFacetsManager.create(getProject());
         if (facetedProject != null) {
            boolean hasFacet = checkForFacet();

            // If any change, either local to the page or to the fHasBuilder flag was made, we need to swallow
            // 'Apply'/'OK' events until we can get a 'Cancel' or full-OK for them to be processed.  A 'Cancel' will
            // simply trigger performCancel() in the super class.
            if (hasFacet != fHasBuilder) {
               // This path refuses OK without storing anything and leaves fHasBuilder as it was.
               return false;
            }
            else {
               fHasBuilder = hasFacet;
               // Show the link control only while the facet is not installed.
               if (link != null && !link.isDisposed())
                  link.setVisible(!hasFacet);
            }
         }
      }
      catch (CoreException ce) {
         LoggingService.logException(XMLBeansBuilderUIPlugin.getDefault(), ce);
      }
      
      return super.performOk();
   }
   
   /* (non-Javadoc)
    * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
    */
   public void setVisible(boolean visible) {
      // The editors and options load only once they exist and controlsLoaded is false. The link
      // visibility is updated on every call.
      super.setVisible(visible);
      if (visible && controlsLoaded == false &&
            genRoot != null && genClassRoot != null && optionsComposite != null) {
         genRoot.load();
         genClassRoot.load();
         optionsComposite.load();
      }
      if (link != null && !link.isDisposed())
         link.setVisible(!fHasBuilder);
   }

   /**
    * Checks whether this project has the XMLBeans facet installed.
    * @return <code>true</code> if the facet is installed on this project
    */
   private boolean checkForFacet() {
      // Asks XMLBeansBuilderFacet whether the facet is installed on the page's project.
      return XMLBeansBuilderFacet.isInstalled(this.getProject());
   }


   /**
    * Both root editors are null until createSubclassControls runs; compareSubclassPrefs and
    * setVisible test for that.
    */
   private GenRootFieldEditor genRoot;
   private GenRootFieldEditor genClassRoot;
   private Color errorColor;
   /**
    * Null until createBuilderEnableInstructionsControl runs, so callers check it before use.
    */
   private Hyperlink link;
   /**
    * Captured in createSubclassControls for the asyncExec in elementChanged.
    */
   private Display display;

   private XmlOptionsComposite optionsComposite;

}
