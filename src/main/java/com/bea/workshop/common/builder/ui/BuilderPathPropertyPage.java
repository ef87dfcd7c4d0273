/*
 * Builds a builder's property page. The saved settings come from getPreferences. The page offers
 * an enable checkbox, or the subclass's instructions, above a tab folder whose first tab checks
 * source folders and whose later tabs belong to the subclass. Subclass controls report their
 * status through statusChanged, which decides whether the page is valid. performOk compares the
 * page with the saved settings, writes and flushes them, runs the builder enablers when the
 * checkbox changed, and then schedules a build. The page's preference store is the builder's
 * project store, so the subclass's field editors work on the same node.
 */
package com.bea.workshop.common.builder.ui;

import com.bea.workshop.common.builder.core.BuilderEnabler;
import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.builder.core.IBuilderPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page of a builder on a Java project: a tab of the source folders the builder reads,
 * the builder's on/off switch, and the tabs of the subclass. Its preference store is the
 * project's preference node of the builder.
 */
public abstract class BuilderPathPropertyPage extends PropertyPage implements IStatusListener {

   /**
    * Read in createContents. performOk compares the page against it and then writes the page's
    * values into it, so after an OK or Apply it holds what was just saved and becomes the baseline
    * for the next comparison.
    */
   protected BuilderPathPrefs fOldPrefs;
   protected TabFolder fFolder;
   /**
    * Whether the build spec held the builder when last checked; performOk runs the enablers only
    * when the checkbox differs from it.
    */
   protected boolean fHasBuilder;
   protected SourcePathsControl sourcePathsControl;
   protected boolean controlsLoaded;
   private Button fEnableButton;
   private final StatusListener fStatusListener = new StatusListener(this);

   protected abstract String getBuilderId();

   protected abstract String getBuilderName();

   /**
    * Must return a BuilderPathPrefs, because createContents casts it. createContents never calls
    * load, so an object that was not loaded shows every source folder unchecked.
    */
   protected abstract IBuilderPrefs getPreferences();

   /**
    * performOk enables or disables each enabler in array order; if one throws, the rest are not
    * run and fHasBuilder keeps its old value.
    */
   protected abstract BuilderEnabler[] getBuilderEnablers();

   public abstract boolean supportBuilderEnableDisable();

   /**
    * Called in place of the checkbox when supportBuilderEnableDisable is false; performOk then
    * never switches the builder.
    */
   public abstract void createBuilderEnableInstructionsControl(Composite composite);

   /**
    * @return 0 when the subclass's settings are unchanged, 1 when a rebuild is needed, 3 when a
    *         clean build is needed
    */
   public abstract int compareSubclassPrefs(BuilderPathPrefs oldPrefs);

   /**
    * Called after the source paths tab is added, so the subclass's tabs come after it.
    */
   protected abstract void createSubclassControls(TabFolder folder, BuilderPathPrefs oldPrefs);

   /**
    * Called in performOk after compareSubclassPrefs has read the old values and before save
    * flushes the node.
    */
   protected abstract void updateSubclassPrefsFromUI(BuilderPathPrefs prefs);

   public IProject getProject() {
      return getElement().getAdapter(IProject.class);
   }

   public IJavaProject getJavaProject() {
      return JavaCore.create(getProject());
   }

   /**
    * @return whether the project's build spec holds this builder
    */
   public boolean checkForBuilder() {
      try {
         for (ICommand command : getProject().getDescription().getBuildSpec()) {
            if (command.getBuilderName().equals(getBuilderId()))
               return true;
         }
      }
      catch (CoreException ce) {
         // A failure to read the project description is shown as the page error, and the builder
         // is reported as absent.
         setErrorMessage(ce.getMessage());
      }
      return false;
   }

   public void enableApplyButton() {
      // Does nothing when the page has no Apply button.
      if (getApplyButton() != null)
         getApplyButton().setEnabled(true);
   }

   public boolean statusChanged(String controlId, IStatus status) {
      // The page stays valid only while no control reports an error, which keeps OK disabled until
      // the error is cleared.
      boolean valid = fStatusListener.statusChanged(controlId, status);
      setValid(valid);
      return valid;
   }

   protected IPreferenceStore doGetPreferenceStore() {
      // Once createContents has set fOldPrefs this is the builder's project store; before that it
      // is null.
      return fOldPrefs == null ? null : fOldPrefs.getPrefsStore();
   }

   protected Control createContents(Composite parent) {
      fOldPrefs = (BuilderPathPrefs) getPreferences();
      // Checked once here and refreshed in setVisible.
      fHasBuilder = checkForBuilder();
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout());
      if (supportBuilderEnableDisable()) {
         fEnableButton = new Button(composite, SWT.CHECK);
         fEnableButton.setText(NLS.bind(Resources.enableBuilder, getBuilderName()));
         fEnableButton.setSelection(fHasBuilder);
      }
      else {
         createBuilderEnableInstructionsControl(composite);
      }
      fFolder = new TabFolder(composite, SWT.NONE);
      fFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
      sourcePathsControl = new SourcePathsControl(fFolder, getJavaProject());
      TabItem tab = new TabItem(fFolder, SWT.NONE);
      tab.setText(Resources.sourcePathsTab);
      tab.setControl(sourcePathsControl);
      // Only the saved source paths start out checked.
      sourcePathsControl.init(fOldPrefs.getDefaultOutput(),
            fOldPrefs.getSourcePaths().toArray(new IClasspathEntry[0]));
      createSubclassControls(fFolder, fOldPrefs);
      return composite;
   }

   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (visible && fFolder != null) {
         // The builder may have been switched elsewhere, e.g. by installing the facet.
         boolean hadBuilder = fHasBuilder;
         fHasBuilder = checkForBuilder();
         // The checkbox is reset only when the build spec itself changed since the last check, so
         // a click the user has not applied survives hiding and showing the page.
         if (fEnableButton != null && hadBuilder != fHasBuilder)
            fEnableButton.setSelection(fHasBuilder);
      }
   }

   protected void performDefaults() {
      // A null list checks every source folder, the same result load gives when nothing is stored.
      sourcePathsControl.init(fOldPrefs.getDefaultOutput(), null);
      super.performDefaults();
   }

   /**
    * Compares the page with the saved preferences, stores it, switches the builder when the user
    * changed that, then builds as the comparison asks: 3 a clean build, 1 a full build.
    */
   public boolean performOk() {
      // The page was never built, so there is nothing to compare or save.
      if (fFolder == null)
         return true;
      List<IClasspathEntry> paths = sourcePathsControl.getSourcePaths();
      // The subclass is compared first, while fOldPrefs still holds the saved values.
      int result = compareSubclassPrefs(fOldPrefs);
      // A source-path change only raises 0 to 1 and never lowers a 3. Both lists follow raw
      // classpath order, so the same selection compares equal; unchecking one folder with the
      // subclass unchanged gives 1, a full build.
      if (result == 0 && !paths.equals(fOldPrefs.getSourcePaths()))
         result = 1;
      try {
         fOldPrefs.setSourcePaths(paths);
         updateSubclassPrefsFromUI(fOldPrefs);
         fOldPrefs.save();
         // Without a checkbox the current state is kept, so the enablers are skipped.
         boolean enable = fEnableButton != null ? fEnableButton.getSelection() : fHasBuilder;
         if (enable != fHasBuilder) {
            for (BuilderEnabler enabler : getBuilderEnablers()) {
               if (enable)
                  enabler.enable(getProject());
               else
                  enabler.disable(getProject());
            }
            // Updated only after every enabler has succeeded.
            fHasBuilder = enable;
         }
      }
      catch (CoreException ce) {
         // Returning false keeps the dialog open; if an enabler failed, the preferences were
         // already flushed by then.
         setErrorMessage(ce.getMessage());
         return false;
      }
      // A build runs only after a successful save: 3 gives a clean build, and any other non-zero
      // value, 2 included, gives a full build.
      if (result != 0)
         build(result == 3 ? IncrementalProjectBuilder.CLEAN_BUILD : IncrementalProjectBuilder.FULL_BUILD);
      return true;
   }

   private void build(final int kind) {
      final IProject project = getProject();
      // The build runs as a workspace job named after the builder, outside the UI thread.
      new WorkspaceJob(getBuilderName()) {
         public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
            project.build(kind, monitor);
            return Status.OK_STATUS;
         }

         public boolean belongsTo(Object family) {
            // Joining or cancelling the manual-build job family also covers this job.
            return family == ResourcesPlugin.FAMILY_MANUAL_BUILD;
         }
      }.schedule();
   }

   /**
    * Lists the Java project's source folders; the checked ones are the builder's source paths.
    */
   public static class SourcePathsControl extends Composite {
      private final IJavaProject javaProject;
      private final Label label;
      private final Table table;

      public SourcePathsControl(Composite parent, IJavaProject javaProject) {
         super(parent, SWT.NONE);
         this.javaProject = javaProject;
         setLayout(new GridLayout());
         label = new Label(this, SWT.WRAP);
         label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         table = new Table(this, SWT.CHECK | SWT.BORDER);
         table.setLayoutData(new GridData(GridData.FILL_BOTH));
      }

      /**
       * Shows the source folders, checking those in sourcePaths, or all of them when it is null.
       */
      public void init(IPath defaultOutput, IClasspathEntry[] sourcePaths) {
         // The label shows the default output, filled into the sourcePathsLabel message.
         label.setText(NLS.bind(Resources.sourcePathsLabel, defaultOutput.toString()));
         // Clearing first lets performDefaults call init again without doubling the rows.
         table.removeAll();
         try {
            for (IClasspathEntry entry : javaProject.getRawClasspath()) {
               if (entry.getEntryKind() != IClasspathEntry.CPE_SOURCE)
                  continue;
               TableItem item = new TableItem(table, SWT.NONE);
               // makeRelative drops the leading slash, so "/p/src" shows as "p/src".
               item.setText(entry.getPath().makeRelative().toString());
               // The entry is kept on the row so getSourcePaths returns the classpath entries
               // themselves.
               item.setData(entry);
               // Matching uses the entries' equals, against the saved list that load took from the
               // same raw classpath.
               item.setChecked(sourcePaths == null || Arrays.asList(sourcePaths).contains(entry));
            }
         }
         catch (JavaModelException e) {
            // If the classpath cannot be read, the table stays empty and the label shows the error
            // instead.
            label.setText(e.getMessage());
         }
      }

      public List<IClasspathEntry> getSourcePaths() {
         List<IClasspathEntry> paths = new ArrayList<IClasspathEntry>();
         // Rows are in raw classpath order, so the result compares with the loaded list regardless
         // of the order in which boxes were clicked.
         for (TableItem item : table.getItems()) {
            if (item.getChecked())
               paths.add((IClasspathEntry) item.getData());
         }
         return paths;
      }
   }

   private static final class Resources extends NLS {
      static {
         // NLS fills each public static String field from the message file named after the page
         // class, matching keys to field names.
         NLS.initializeMessages(BuilderPathPropertyPage.class.getName(), Resources.class);
      }

      public static String enableBuilder;
      public static String sourcePathsTab;
      public static String sourcePathsLabel;
   }
}
