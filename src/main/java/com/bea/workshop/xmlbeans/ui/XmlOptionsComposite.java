/*
 * Builds a scrollable panel of preference field editors for XMLBeans build options and mediates
 * between the editors, a preference store and a status listener. createControls must run first,
 * because it creates every editor that load, performDefaults, updatePrefsFromUI and comparePrefs
 * later use. Boolean and string editors are read directly. Radio-group and namespace-list choices
 * are also copied into prefValues as the user changes them. comparePrefs checks all of these
 * against an XMLBeansPrefs node to decide whether a rebuild is needed. Every editor reports
 * validation state per preference name through the status listener instead of the dialog page's
 * message area.
 */
package com.bea.workshop.xmlbeans.ui;

import com.bea.workshop.common.builder.ui.IStatusListener;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class XmlOptionsComposite extends ScrolledComposite
{
  private StringFieldEditor         schemaTypeName;
  private BooleanFieldEditor        validateSchemas;
  private RadioGroupFieldEditor     resolveURIs;
  private RadioGroupFieldEditor     javaVersion;
  private BooleanFieldEditor        uniqueParticleAttribution;
  private BooleanFieldEditor        particleValidRestriction;
  private BooleanFieldEditor        skipAnnotations;
  private BooleanFieldEditor        includeClasspathContributions;
  private ListEditor                namespacesToIgnore;

  private IStatusListener fStatusListener;
  private IPreferenceStore   fPrefStore;
  private IStatus            fOkStatus;
  private DialogPage         fPage;
  private Color              fErrorColor;
  private String fProjectName;

  /**
   * Local copies of the uri-resolution, java-version and namespaces-to-ignore-dups choices, keyed
   * by preference name. A key is absent until the user changes that editor, the list first paints,
   * or performDefaults runs.
   */
  private Map<String,Object>    prefValues = new HashMap<String,Object>();

  public XmlOptionsComposite
    (DialogPage        page,
     Composite         parent,
     IPreferenceStore  prefStore,
     IStatusListener   statusListener,
     IStatus           okStatus,
     Color             errorColor,
     String            projectName)
  {
    super(parent, SWT.V_SCROLL);
    fStatusListener = statusListener;
    fPrefStore      = prefStore;
    fOkStatus       = okStatus;
    fPage           = page;
    fErrorColor     = errorColor;
    fProjectName    = projectName;
  }

  /**
   * Returns 3 if any option differs from oldPrefs and 0 otherwise, since every detected difference
   * sets both flags. Example: node java-version "1.5" and the user picks the 1.4 radio, so
   * prefValues holds "1.4", which differs, and 3 is returned.
   */
  public int comparePrefs(XMLBeansPrefs oldPrefs)
  {
    IEclipsePreferences prefsNode = oldPrefs.getPrefsNode();
    boolean prefsChanged  = false;
    boolean cleanRequired = false;

    // Compares the editor's text even if unsaved, so a typed but unstored name already counts as a
    // change.
    if (! this.schemaTypeName.getStringValue().
              equals(oldPrefs.getTypeSystemName()))
    {
      // n.b. if schema type system name changed from one default value to
      //   another, we still have to do a clean
      prefsChanged  = true;
      cleanRequired = true;
    }

    if (this.validateSchemas.getBooleanValue() !=
          prefsNode.getBoolean("validate-schemas", true))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    // A null local value means the radio was never touched, so no change is counted even if the
    // node holds a non-default value.
    String currentURIResolution = prefsNode.get("uri-resolution", "wtp-uri-resolver");
    String uiValue = (String) this.prefValues.get("uri-resolution");
    if (uiValue != null && !currentURIResolution.equals(uiValue))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    String currentJavaVersion = prefsNode.get("java-version", "1.5");
    uiValue = (String) this.prefValues.get("java-version");
    if (uiValue != null && !currentJavaVersion.equals(uiValue))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    if (this.uniqueParticleAttribution.getBooleanValue() !=
        prefsNode.getBoolean("unique-particle-attribution", true))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    if (this.particleValidRestriction.getBooleanValue() !=
        prefsNode.getBoolean("particle-valid-restriction", true))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    if (this.skipAnnotations.getBooleanValue() !=
        prefsNode.getBoolean("skip-annotations", false))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    if (this.includeClasspathContributions.getBooleanValue() !=
        prefsNode.getBoolean("include-classpath-contributions", false))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    // The list value is the comma-joined string built by createList, so the node must store the
    // same joined form for an unchanged list to compare equal.
    String currentNamespaces = prefsNode.get("namespaces-to-ignore-dups", "");
    uiValue = (String) this.prefValues.get("namespaces-to-ignore-dups");
    if (uiValue!=null && !currentNamespaces.equals(uiValue))
    {
      prefsChanged  = true;
      cleanRequired = true;
    }

    // 3: dirty, rebuild required; 1: dirty; 0: clean
    if (prefsChanged)
    {
      if (cleanRequired)
        return 3;
      else
        return 1;
    }
    else
      return 0;
  }

  /**
   * Must be called once before any other public method, because it assigns every editor field;
   * before that they are null. Each editor is loaded from the store as it is created.
   */
  public void createControls()
  {
    Composite comp = new Composite(this, SWT.NONE);
    // The inner composite becomes the scrolled content, so the editors scroll vertically inside
    // this widget.
    this.setContent(comp);
    int numCols = 2;
    comp.setLayout(new GridLayout(numCols, false));

    schemaTypeName = addStringFieldEditor
        (comp, "schema-type-name",
         XMLBeansPrefs.getDefaultSchemaTypeSystemName(fProjectName),
         false,
         XMLBeansBuilderUIPlugin.getResourceString("schema-type-name"),
         XMLBeansBuilderUIPlugin.getResourceString("invalid-schema-type-name"),
         new IInputValidator()
         {
           // Only ERROR severity blocks input; warnings or info from validateSchemaTypeSystemName
           // are accepted.
           public String isValid(String newText)
           {
             IStatus status = XMLBeansPrefs.validateSchemaTypeSystemName(newText);
             if (status.getSeverity() == IStatus.ERROR)
               return status.getMessage();
             else
               return null;
           }
         },
         numCols);
    validateSchemas = addBooleanFieldEditor
          (comp, "validate-schemas", true,
           XMLBeansBuilderUIPlugin.getResourceString("validate-schemas"),
           numCols);

    resolveURIs = addRadioGroupFieldEditor
          (comp, "uri-resolution",
           XMLBeansBuilderUIPlugin.getResourceString("uri-resolution"),
           "wtp-uri-resolver",
           new String[][] { { XMLBeansBuilderUIPlugin.getResourceString("no-download"), "no-download" },
                            { XMLBeansBuilderUIPlugin.getResourceString("download-network-urls"), "download-network-urls" },
                            { XMLBeansBuilderUIPlugin.getResourceString("wtp-uri-resolver"), "wtp-uri-resolver" } },
           numCols);

    javaVersion = addRadioGroupFieldEditor
          (comp, "java-version",
           XMLBeansBuilderUIPlugin.getResourceString("java-version"),
           "1.5",
           new String[][] { { "1.4", "1.4" },
                            { "1.5", "1.5" } },
           numCols);

    uniqueParticleAttribution = addBooleanFieldEditor
        (comp, "unique-particle-attribution", true,
         XMLBeansBuilderUIPlugin.getResourceString("unique-particle-attribution"),
         numCols);
    particleValidRestriction = addBooleanFieldEditor
        (comp, "particle-valid-restriction", true,
         XMLBeansBuilderUIPlugin.getResourceString("particle-valid-restriction"),
         numCols);

    skipAnnotations = addBooleanFieldEditor
        (comp, "skip-annotations", false,
         XMLBeansBuilderUIPlugin.getResourceString("skip-annotations"),
         numCols);

    includeClasspathContributions = addBooleanFieldEditor
        (comp, "include-classpath-contributions", false,
         XMLBeansBuilderUIPlugin.getResourceString("include-classpath-contributions"),
         numCols);

    namespacesToIgnore = addListEditor
        (comp, "namespaces-to-ignore-dups",
         XMLBeansBuilderUIPlugin.getResourceString("namespaces-to-ignore"),
         XMLBeansBuilderUIPlugin.getResourceString("new-namespace-to-ignore-title"),
         XMLBeansBuilderUIPlugin.getResourceString("new-namespace-to-ignore-msg"),
         null,
         new IInputValidator()
         {
           // Accepts any text that java.net.URI can parse and turns a URISyntaxException into the
           // displayed message.
           public String isValid(String newText)
           {
             try
             {
               new URI(newText);
               return null;
             }
             catch (URISyntaxException urie)
             {
               return XMLBeansBuilderUIPlugin.getString("invalid-namespace-uri", newText, urie.getMessage());
             }
           }
         },
         numCols);
    // ScrolledComposite does not size its content itself here, so the content is set to its
    // preferred size; otherwise it stays at zero size.
    comp.setSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }

  /**
   * Resets editors to defaults without writing to the store; updatePrefsFromUI must follow to
   * persist them.
   */
  public void performDefaults()
  {
    // The schema type name has no registered store default, since addStringFieldEditor writes a
    // value instead, so the project-derived default is set directly.
    schemaTypeName.setStringValue(XMLBeansPrefs.getDefaultSchemaTypeSystemName(this.fProjectName));

    validateSchemas.loadDefault();
    resolveURIs.loadDefault();
    // Records the default in prefValues so comparePrefs sees the reset choice rather than a stale
    // earlier selection.
    this.setNewPrefValue("uri-resolution", "wtp-uri-resolver");
    fStatusListener.statusChanged("uri-resolution", getStatus(null));
    javaVersion.loadDefault();
    this.setNewPrefValue("java-version", "1.5");
    fStatusListener.statusChanged("java-version", getStatus(null));
    uniqueParticleAttribution.loadDefault();
    particleValidRestriction.loadDefault();
    skipAnnotations.loadDefault();
    includeClasspathContributions.loadDefault();

    namespacesToIgnore.loadDefault();
  }

  /**
   * Reloads every editor from the preference store. prefValues is not cleared, so earlier radio
   * and list choices stay in it.
   */
  public void load()
  {
    schemaTypeName.load();
    validateSchemas.load();
    resolveURIs.load();
    javaVersion.load();
    uniqueParticleAttribution.load();
    particleValidRestriction.load();
    skipAnnotations.load();
    includeClasspathContributions.load();

    namespacesToIgnore.load();
  }

  /**
   * A null message yields the shared OK status passed in. Anything else becomes a new ERROR status
   * for the UI plugin id.
   */
  private IStatus getStatus(String msg) {
    if (msg == null) {
      return fOkStatus;
    } else {
      return new Status(IStatus.ERROR,
                        "com.bea.workshop.xmlbeans.ui",
                        0,
                        msg,
                        null);
    }
  }

  private StringFieldEditor addStringFieldEditor(Composite composite,
                                                 String    prefName,
                                                 String    defaultValue,
                                                 boolean   emptyStringAllowed,
                                                 String    label,
                                                 String    errorMessage,
                                                 IInputValidator inputValidator,
                                                 int numCols)
  {
    // Seeds the store value, not its default, when the key is empty, so the string editor never
    // loads empty. Example: a missing key reads as "" and gets the project's default name.
    if (fPrefStore.getString(prefName).equals(""))
      fPrefStore.setValue(prefName, defaultValue);

    StringFieldEditor editor = new StringFieldEditor(prefName, label, composite) {
      private String standardMsg = null;

      // Routes errors to the status listener keyed by preference name and colours the label,
      // instead of using the page's message line.
      protected void showErrorMessage(String msg) {
        fStatusListener.statusChanged(prefName, getStatus(msg));
        getLabelControl().setBackground(fErrorColor);
      }

      protected void clearErrorMessage() {
        fStatusListener.statusChanged(prefName, getStatus(null));
        getLabelControl().setBackground(null);
      }

      // Runs the supplied validator on the current text; a non-null result becomes the error
      // message and fails the check.
      protected boolean doCheckState() {
        String errorMsg = inputValidator.isValid(getTextControl().getText());
        if (errorMsg != null)
        {
          setErrorMessage(errorMsg);
          return false;
        }
        return true;
      }

      // Caches the first error message seen, normally the one set at construction. It restores
      // that message before the base check, so a validator message from an earlier check is not
      // reused for the empty-string error.
      protected boolean checkState() {
        if (standardMsg == null) {
          standardMsg = getErrorMessage();
        }
        setErrorMessage(standardMsg);
        return super.checkState();
      }

      // Calls doStore directly instead of the base store path, which resets the key to default
      // when the default is shown. The displayed value is therefore always written.
      public void store() {
        doStore();
      }
    };
    editor.setEmptyStringAllowed(emptyStringAllowed);
    editor.setErrorMessage(errorMessage);

    initFieldEditor(editor, composite, numCols);
    return editor;
  }

  private RadioGroupFieldEditor addRadioGroupFieldEditor(Composite      composite,
                                                         final String   prefName,
                                                         String         label,
                                                         String         defaultValue,
                                                         String[][]     labelsAndValues,
                                                         int numCols)
  {
    // Registers the default before the editor is built, so load falls back to it and loadDefault
    // has a value to restore.
    fPrefStore.setDefault(prefName, defaultValue);
    RadioGroupFieldEditor editor = new RadioGroupFieldEditor
          (prefName,
           label,
           1,
           labelsAndValues,
           composite)
    {
      public void store() {
        doStore();
      }
    };
    initFieldEditor(editor, composite, numCols);
    // This listener replaces any page listener and is the only place radio selections reach
    // prefValues and the status listener.
    editor.setPropertyChangeListener(new IPropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if (event.getProperty().equals(FieldEditor.VALUE))
          {
            // save locally
            setNewPrefValue(prefName, event.getNewValue());
            fStatusListener.statusChanged(prefName, getStatus(null));
          }
        }
      });

    return editor;
  }

  /**
   * Package-visible setter and getter over prefValues, used by the anonymous listeners in this
   * class.
   */
  void setNewPrefValue(String prefName, Object value) {
    prefValues.put(prefName, value);
  }

  Object getNewPrefValue(String prefName) {
    return prefValues.get(prefName);
  }

  private ListEditor addListEditor(Composite      composite,
                                   final String   prefName,
                                   String         label,
                                   String         inputTitle,
                                   String         inputMessage,
                                   String         initialValue,
                                   IInputValidator inputValidator,
                                   int numCols)
  {
    final URIListEditor editor =
        new URIListEditor(prefName, label, composite,
                          this,
                          fStatusListener,
                          fErrorColor,
                          inputTitle,
                          inputMessage,
                          initialValue,
                          inputValidator);
    // The editor must be filled into the grid before getListControl is asked for the control, so
    // the listener below attaches to the live list.
    initFieldEditor(editor, composite, numCols);

    // add a paint listener to the list control so that changes to the
    // list contents are saved locally
    final List list = editor.getListControl(composite);
    // A paint listener serves as a change hook. On the first paint prefValues has no entry, so the
    // loaded list is recorded and a status fired. Later paints record only real differences.
    list.addPaintListener(new PaintListener()
      {
        public void paintControl(PaintEvent event)
        {
          String currentValue = (String) getNewPrefValue(prefName);
          String newValue = editor.createList(list.getItems());
          if (! newValue.equals(currentValue))
          {
            // save locally
            setNewPrefValue(prefName, newValue);
            fStatusListener.statusChanged(prefName, getStatus(null));
          }
        }
      });

    return editor;
  }

  /**
   * A ListEditor for comma-separated namespace URIs. It reports errors through the owning
   * composite's status listener, and new entries come from an input dialog with the given
   * validator.
   */
  private static class URIListEditor extends ListEditor
  {
    private XmlOptionsComposite  _optionsComposite;
    private IStatusListener _statusListener;
    private Color           _errorColor;

    private String          _inputTitle;
    private String          _inputMessage;
    private String          _initialValue;
    private IInputValidator _inputValidator;

    URIListEditor(String prefName, String label, Composite composite,
                  XmlOptionsComposite  optionsComposite,
                  IStatusListener statusListener,
                  Color errorColor,
                  String          inputTitle,
                  String          inputMessage,
                  String          initialValue,
                  IInputValidator inputValidator)
    {
      super(prefName, label, composite);
      _optionsComposite = optionsComposite;
      _statusListener = statusListener;
      _errorColor = errorColor;

      _inputTitle     = inputTitle;
      _inputMessage   = inputMessage;
      _initialValue   = initialValue;
      _inputValidator = inputValidator;
    }

    protected void showErrorMessage(String msg) {
      _statusListener.statusChanged(getPreferenceName(), _optionsComposite.getStatus(msg));
      getLabelControl().setBackground(_errorColor);
    }

    protected void clearErrorMessage() {
      _statusListener.statusChanged(getPreferenceName(), _optionsComposite.getStatus(null));
      getLabelControl().setBackground(null);
    }

    /**
     * Joins items with commas and trims the result. For example, {"urn:a","urn:b"} gives
     * "urn:a,urn:b", and an empty list gives "".
     */
    protected String createList(String[] items)
    {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i < items.length; i++)
      {
        if (i > 0)
          sb.append(",");
        sb.append(items[i]);
      }
      return sb.toString().trim();
    }

    /**
     * If the dialog is cancelled, InputDialog's value is null and ListEditor adds nothing.
     */
    protected String getNewInputObject()
    {
      InputDialog namespaceDialog = new InputDialog(getShell(),
                                                    _inputTitle,
                                                    _inputMessage,
                                                    _initialValue,
                                                    _inputValidator);
      namespaceDialog.open();
      return namespaceDialog.getValue();
    }

    /**
     * Inverse of createList. StringTokenizer skips empty tokens, so "" or ",," yields an empty
     * array.
     */
    protected String[] parseString(String stringList)
    {
      StringTokenizer st = new StringTokenizer(stringList, ",");
      java.util.List<String> strs = new ArrayList<String>();
      while (st.hasMoreTokens())
        strs.add(st.nextToken());
      return strs.toArray(new String[strs.size()]);
    }

    public void store() {
      doStore();
    }
  }

  /**
   * Registers the default in the store before creation so loadDefault restores it. Any toggle also
   * reports an OK status for this preference name.
   */
  protected BooleanFieldEditor addBooleanFieldEditor(Composite composite,
                                                   final String    prefName,
                                                   boolean      defaultValue,
                                                   String       label,
                                                   int numCols)
  {
    fPrefStore.setDefault(prefName, defaultValue);
    BooleanFieldEditor editor = new BooleanFieldEditor(prefName, label, composite) {
      // The base call keeps the normal value-change event; the extra status call signals that the
      // page has changed.
      protected void valueChanged(boolean oldValue, boolean newValue)
      {
        super.valueChanged(oldValue, newValue);
        fStatusListener.statusChanged(prefName, getStatus(null));
      }

      public void store() {
        doStore();
      }
    };
    initFieldEditor(editor, composite, numCols);
    return editor;
  }

  /**
   * The store must be set before load, and fillIntoGrid must run before load, since load fills the
   * created controls.
   */
  private void initFieldEditor(FieldEditor editor, Composite parent, int numColumns) {
    editor.setPage(fPage);
    editor.setPreferenceStore(fPrefStore);
    editor.fillIntoGrid(parent, numColumns);
    editor.load();
  }

  /**
   * Writes every editor's current value into the preference store, including values equal to their
   * defaults, because each editor's store calls doStore directly.
   */
  public void updatePrefsFromUI()
  {
    schemaTypeName.store();
    validateSchemas.store();
    resolveURIs.store();
    javaVersion.store();
    uniqueParticleAttribution.store();
    particleValidRestriction.store();
    skipAnnotations.store();
    includeClasspathContributions.store();
    namespacesToIgnore.store();
  }

  /**
   * Returns the text currently shown, which may be unvalidated and unsaved.
   */
  public String getSchemaTypeName()
  {
    return this.schemaTypeName.getStringValue();
  }
}
