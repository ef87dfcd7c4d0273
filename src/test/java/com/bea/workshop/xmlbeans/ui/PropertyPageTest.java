/*
 * Drives the XMLBeans property page through the real project Properties dialog in the UI thread.
 * Each test makes a fresh Java project with Ui, opens the dialog on the page and edits widgets
 * found by their label or button text. It then presses OK and reads what was stored through the
 * project's XMLBeans preference node. The fields project, dialog and page are set by open and
 * shared with node, ok and the @After close, so open must run before any of them. Several tests
 * also watch the builds, facet installs and classpath changes the page reacts to.
 */
package com.bea.workshop.xmlbeans.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacet;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.ui.internal.FacetsPropertyPage;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 7: the XMLBeans property page opened from the project's Properties dialog.
 */
public class PropertyPageTest {

   /**
    * Label texts that Ui.text and Ui.label match exactly to find the two generated-root fields.
    */
   private static final String SRC = "Generated source root:";
   private static final String CLS = "Generated class root:";
   /**
    * Extra nature given to the projects of the two facet tests.
    */
   private static final String MODULE_CORE = "org.eclipse.wst.common.modulecore.ModuleCoreNature";

   private IProject project;
   private PreferenceDialog dialog;
   private XMLBeansPropertyPage page;

   /**
    * Closes only the dialog held in the field, which is the one opened last.
    */
   @After
   public void close() {
      dialog.close();
   }

   /**
    * Points the shared fields at the new project and dialog; the cast holds because Ui.open
    * selects the page by its id.
    */
   private Shell open(IProject p) {
      project = p;
      dialog = Ui.open(p);
      page = (XMLBeansPropertyPage) dialog.getSelectedPage();
      return dialog.getShell();
   }

   /**
    * Builds a new XMLBeansPrefs for the current project on each call, so values are read after OK
    * has stored them.
    */
   private IEclipsePreferences node() {
      return new XMLBeansPrefs(project).getPrefsNode();
   }

   /**
    * Finds OK on the dialog's shell by the button id that JFace keeps as the button's data.
    */
   private void ok() {
      Ui.press(Ui.button(dialog.getShell(), IDialogConstants.OK_ID));
   }

   /**
    * Installs the XMLBeans facet at its default version, with the action config created for an
    * install on this project.
    */
   private static void installFacet(IProject p) throws CoreException {
      IProjectFacetVersion fv = ProjectFacetsManager.getProjectFacet(XMLBeansBuilderFacet.FACET_ID).getDefaultVersion();
      ProjectFacetsManager.create(p, true, null).installProjectFacet(
            fv, fv.createActionConfig(IFacetedProject.Action.Type.INSTALL, p.getName()), null);
   }

   @Test
   public void opensWithItsTabs() throws CoreException {
      Shell shell = open(Ui.javaProject());
      // Only the first TabFolder is read, in the depth-first order Ui.all returns.
      List<String> tabs = Arrays.stream(Ui.all(shell, TabFolder.class).get(0).getItems())
            .map(TabItem::getText).collect(Collectors.toList());
      assertEquals(Arrays.asList("Source paths", "Generated roots", "XML options"), tabs);
   }

   @Test
   public void generatedRootsAreValidatedAsTypedAndStoredOnOk() throws CoreException {
      Shell shell = open(Ui.javaProject());
      Text src = Ui.text(shell, SRC);
      assertEquals(".xbean_src", src.getText());
      assertEquals(".xbean_bin", Ui.text(shell, CLS).getText());
      // The class root .xbean_src/classes lies under the source root .xbean_src, so the page turns
      // invalid. Moving the source root to bin/gen puts it in the output folder bin, which gives
      // gen-root-in-output and a red label. gen/src clears both errors.
      Ui.type(Ui.text(shell, CLS), ".xbean_src/classes");
      assertFalse(page.isValid());
      Ui.type(src, "bin/gen");
      assertEquals(XMLBeansBuilderPlugin.getResourceString("gen-root-in-output"), page.getErrorMessage());
      assertEquals(shell.getDisplay().getSystemColor(SWT.COLOR_RED), Ui.label(shell, SRC).getBackground());
      // OK is disabled while the page is invalid, so nothing could be stored until the roots are
      // valid again.
      assertFalse(Ui.button(shell, IDialogConstants.OK_ID).isEnabled());
      Ui.type(src, "gen/src");
      assertTrue(page.isValid());
      ok();
      // Values reach the preference node only on OK, under the keys gen_root and default_output.
      assertEquals("gen/src", node().get("gen_root", null));
      assertEquals(".xbean_src/classes", node().get("default_output", null));
   }

   @Test
   public void xmlOptionsAreValidatedAndStoredOnOk() throws CoreException {
      Shell shell = open(Ui.javaProject());
      Text name = Ui.text(shell, "Schema type system name:");
      // 1st is refused because a schema type system name must be a Java identifier.
      Ui.type(name, "1st");
      assertFalse(page.isValid());
      Ui.type(name, "OrdersTypeSystem");
      assertTrue(page.isValid());
      // Each press flips a check box or selects a radio button. Validate schemas starts checked,
      // so this press stores false.
      Ui.press(Ui.button(shell, "Validate schemas"));
      Ui.press(Ui.button(shell, "Download network URLs"));
      Ui.press(Ui.button(shell, "1.4"));
      Ui.press(Ui.button(shell, "Skip annotations"));
      ok();
      assertEquals("OrdersTypeSystem", node().get("schema-type-name", null));
      assertFalse(node().getBoolean("validate-schemas", true));
      assertEquals("download-network-urls", node().get("uri-resolution", null));
      assertEquals("1.4", node().get("java-version", null));
      assertTrue(node().getBoolean("skip-annotations", false));
   }

   @Test
   public void namespacesToIgnoreMustBeUris() throws CoreException {
      Shell shell = open(Ui.javaProject());
      List<Boolean> okEnabled = new ArrayList<Boolean>();
      Display display = shell.getDisplay();
      // Add opens a modal InputDialog whose nested event loop keeps Ui.press below from returning.
      // The timer therefore fires inside that loop, finds the shell whose data is the InputDialog
      // and drives it.
      display.timerExec(300, () -> {
         Shell input = Arrays.stream(display.getShells())
               .filter(s -> s.getData() instanceof InputDialog).findFirst().get();
         Text uri = Ui.all(input, Text.class).get(0);
         uri.setText("not a uri");
         // Records whether OK is enabled for a text that is not a URI and then for one that is.
         okEnabled.add(Ui.button(input, IDialogConstants.OK_ID).isEnabled());
         uri.setText("urn:orders");
         okEnabled.add(Ui.button(input, IDialogConstants.OK_ID).isEnabled());
         Ui.press(Ui.button(input, IDialogConstants.OK_ID));
      });
      Ui.press(Ui.button(shell, JFaceResources.getString("ListEditor.add")));
      assertEquals(Arrays.asList(false, true), okEnabled);
      ok();
      // The single namespace entry is stored under namespaces-to-ignore-dups.
      assertEquals("urn:orders", node().get("namespaces-to-ignore-dups", null));
   }

   @Test
   public void okBuildsAsTheComparisonSays() throws Exception {
      IProject p = Ui.javaProject();
      Shell shell = open(p);
      XMLBeansPrefs saved = new XMLBeansPrefs(p);
      saved.load();
      // compareSubclassPrefs gives 0 while the page matches the saved preferences and 3 once the
      // source root differs.
      assertEquals(0, page.compareSubclassPrefs(saved));
      Ui.type(Ui.text(shell, SRC), "gen");
      assertEquals(3, page.compareSubclassPrefs(saved));
      List<Integer> builds = new ArrayList<Integer>();
      // Auto and incremental builds are not counted. The three OKs below must then give one clean
      // build (root moved), one full build (source path unchecked) and none (nothing changed).
      IResourceChangeListener listener = e -> {
         if (e.getBuildKind() != IncrementalProjectBuilder.AUTO_BUILD
               && e.getBuildKind() != IncrementalProjectBuilder.INCREMENTAL_BUILD)
            builds.add(e.getBuildKind());
      };
      ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.PRE_BUILD);
      try {
         ok();
         // Waits for the manual-build job family, so each OK's build has fired before the next
         // step and before the listener is removed.
         Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
         // unchecking a source path alone asks for a rebuild
         shell = open(p);
         // The first row of the first table is the first source path, and unchecking it is the
         // only change.
         Ui.all(shell, Table.class).get(0).getItem(0).setChecked(false);
         ok();
         Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
         // Reopens without calling open, so shell and page still refer to the closed dialog; ok()
         // needs only the dialog field.
         dialog = Ui.open(p);
         ok();
         Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
      }
      finally {
         ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
      }
      assertEquals(Arrays.asList(IncrementalProjectBuilder.CLEAN_BUILD, IncrementalProjectBuilder.FULL_BUILD), builds);
   }

   @Test
   public void restoreDefaultsResetsRootsAndOptions() throws CoreException {
      IProject p = Ui.javaProject();
      Shell shell = open(p);
      Ui.type(Ui.text(shell, SRC), "a");
      Ui.type(Ui.text(shell, CLS), "b");
      Ui.type(Ui.text(shell, "Schema type system name:"), "Other");
      Ui.press(Ui.button(shell, "Validate schemas"));
      // The defaults are .xbean_src, .xbean_bin, the project name plus TypeSystem, and schema
      // validation on; Apply stays enabled after the reset.
      Ui.press(Ui.button(shell, JFaceResources.getString("defaults")));
      assertEquals(".xbean_src", Ui.text(shell, SRC).getText());
      assertEquals(".xbean_bin", Ui.text(shell, CLS).getText());
      assertEquals(p.getName() + "TypeSystem", Ui.text(shell, "Schema type system name:").getText());
      assertTrue(Ui.button(shell, "Validate schemas").getSelection());
      assertTrue(Ui.button(shell, JFaceResources.getString("apply")).isEnabled());
   }

   @Test
   public void enablesAndDisablesTheBuilder() throws CoreException {
      IProject p = Ui.javaProject();
      // The same check box both enables and disables the builder; its label is built from the
      // builder-name resource.
      String enable = "Enable the " + XMLBeansBuilderPlugin.getResourceString("builder-name");
      Ui.press(Ui.button(open(p), enable));
      ok();
      // Enabling adds the builder to the build spec and the XMLBeans container to the raw
      // classpath.
      assertTrue(Ui.hasBuilder(p));
      assertTrue(Arrays.asList(JavaCore.create(p).getRawClasspath())
            .contains(JavaCore.newContainerEntry(new Path(XMLBeansEnabler.CONTAINER_ID))));
      Ui.press(Ui.button(open(p), enable));
      ok();
      assertFalse(Ui.hasBuilder(p));
      // After disabling, only the src entry that Ui.javaProject set remains on the classpath.
      assertEquals(1, JavaCore.create(p).getRawClasspath().length);
   }

   @Test
   public void facetLinkOpensTheFacetsPageAndHidesOnceInstalled() throws CoreException {
      IProject p = Ui.javaProject(MODULE_CORE);
      Shell shell = open(p);
      Hyperlink link = Ui.all(shell, Hyperlink.class).get(0);
      assertTrue(link.isVisible());
      List<Object> opened = new ArrayList<Object>();
      // The link opens a second, modal PreferenceDialog. The timer finds it, records its selected
      // page, installs the facet and closes it, which lets the key event below return.
      shell.getDisplay().timerExec(300, () -> {
         for (Shell s : shell.getDisplay().getShells()) {
            if (s != shell && s.getData() instanceof PreferenceDialog) {
               opened.add(((PreferenceDialog) s.getData()).getSelectedPage());
               try {
                  installFacet(p);
               }
               catch (CoreException e) {
                  opened.add(e);
               }
               ((PreferenceDialog) s.getData()).close();
            }
         }
      });
      Event enter = new Event();
      enter.character = '\r';
      // A Return key press activates a forms Hyperlink just as a click does.
      link.notifyListeners(SWT.KeyDown, enter);
      assertEquals(1, opened.size());
      assertTrue(opened.get(0) instanceof FacetsPropertyPage);
      assertTrue(Ui.hasBuilder(p));
      assertFalse(link.isVisible());
      assertTrue(Ui.all(shell, Table.class).get(0).getItem(0).getChecked());
   }

   @Test
   public void okIsSwallowedWhileTheFacetStateAndThePageDisagree() throws CoreException {
      IProject p = Ui.javaProject(MODULE_CORE);
      // Makes the project faceted before the page opens, with the XMLBeans facet not yet
      // installed.
      ProjectFacetsManager.create(p, true, null);
      Shell shell = open(p);
      // The facet is installed only after the page has opened, so the page's state no longer
      // matches the project. OK is then refused, the dialog stays open and gen is never stored.
      installFacet(p);
      Ui.type(Ui.text(shell, SRC), "gen");
      ok();
      assertEquals(shell, dialog.getShell());
      assertNotEquals("gen", node().get("gen_root", null));
   }

   @Test
   public void rootsRevalidateWhenTheClasspathChanges() throws CoreException {
      IProject p = Ui.javaProject();
      new XMLBeansEnabler().enable(p);
      Shell shell = open(p);
      Ui.type(Ui.text(shell, CLS), "classes");
      assertTrue(page.isValid());
      // Moving the output location onto the class root must make the page invalid without any
      // input. spin runs the event loop for up to ten seconds while the page reacts to the
      // classpath change.
      JavaCore.create(p).setOutputLocation(p.getFullPath().append("classes"), null);
      assertTrue(Ui.spin(() -> !page.isValid()));
      assertEquals(XMLBeansBuilderPlugin.getResourceString("gen-root-in-output"), page.getErrorMessage());
   }
}
