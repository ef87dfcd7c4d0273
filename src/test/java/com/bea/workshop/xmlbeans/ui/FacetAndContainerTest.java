/*
 * Tests, through their registered extensions, the facet install wizard page and the library
 * container page. The first test drives the install page in a non-blocking dialog, moves its
 * values into the install configuration, installs the facet, and checks the project's XMLBeans
 * node, facet and builder. The second test gets the container page's entry with and without a
 * selection handed in and checks its texts. registered finds an extension's configuration element
 * by the value of one attribute.
 */
package com.bea.workshop.xmlbeans.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.xmlbeans.core.XMLBeansBuilderFacet;
import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.ui.AbstractFacetWizardPage;
import org.junit.Test;

/**
 * Jobs 8 and 9: the facet install page and the library container page, as registered.
 */
public class FacetAndContainerTest {

   private static IConfigurationElement registered(String point, String attribute, String value) {
      // value.equals tolerates elements without the attribute; findFirst().get() throws
      // NoSuchElementException when none match.
      return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor(point))
            .filter(e -> value.equals(e.getAttribute(attribute))).findFirst().get();
   }

   @Test
   public void installPageHandsItsSettingsToTheFacetInstall() throws Exception {
      IProject p = Ui.javaProject();
      IProjectFacetVersion fv = ProjectFacetsManager.getProjectFacet(XMLBeansBuilderFacet.FACET_ID).getDefaultVersion();
      // The configuration comes from the facet version's factory, the same object the page and the
      // install use.
      Object config = fv.createActionConfig(IFacetedProject.Action.Type.INSTALL, p.getName());
      String action = fv.getActionDefinition(Collections.emptySet(), IFacetedProject.Action.Type.INSTALL).getId();
      AbstractFacetWizardPage page = (AbstractFacetWizardPage)
            registered("org.eclipse.wst.common.project.facet.ui.wizardPages", "action", action)
            .getChildren("page")[0].createExecutableExtension("class");
      // The wizard context is a method reference to the project's name.
      page.setWizardContext(p::getName);
      page.setConfig(config);
      WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            new Wizard() {
               public void addPages() {
                  addPage(page);
               }

               public boolean performFinish() {
                  return true;
               }
            });
      // Without blocking, open returns at once and the test can work the dialog's widgets.
      dialog.setBlockOnOpen(false);
      dialog.open();
      Shell shell = dialog.getShell();
      Ui.type(Ui.text(shell, "Generated class root:"), ".xbean_src/classes");
      // ".xbean_src/classes" lies under the default source root ".xbean_src" from
      // XMLBeansPrefs.getGenRoot, which GenRootValidator reports as overlapping roots.
      assertFalse(page.isPageComplete());
      // moving the source root away clears the class root's overlap too
      Ui.type(Ui.text(shell, "Generated source root:"), "gen/src");
      assertTrue(page.isPageComplete());
      Ui.type(Ui.text(shell, "Generated class root:"), "gen/classes");
      assertTrue(page.isPageComplete());
      Ui.type(Ui.text(shell, "Schema type system name:"), "OrdersTypeSystem");
      Ui.press(Ui.button(shell, "Skip annotations"));
      // Called directly because the wizard is never finished here, so the page's values must be
      // moved into the configuration by hand.
      page.transferStateToConfig();
      dialog.close();

      // Installing with this configuration lets the assertions below check what
      // XMLBeansBuilderFacet.execute copies into the project's node.
      ProjectFacetsManager.create(p, true, null).installProjectFacet(fv, config, null);
      IEclipsePreferences node = new XMLBeansPrefs(p).getPrefsNode();
      assertEquals("gen/src", node.get("gen_root", null));
      assertEquals("gen/classes", node.get("default_output", null));
      assertEquals("OrdersTypeSystem", node.get("schema-type-name", null));
      // The flag arrives as the string "true", which getBoolean reads back as true.
      assertTrue(node.getBoolean("skip-annotations", false));
      assertTrue(XMLBeansBuilderFacet.isInstalled(p));
      assertTrue(Ui.hasBuilder(p));
   }

   @Test
   public void containerPageShowsItsTextAndHandsBackTheEntry() throws Exception {
      IClasspathContainerPage page = (IClasspathContainerPage)
            registered("org.eclipse.jdt.ui.classpathContainerPage", "id", XMLBeansEnabler.CONTAINER_ID)
            .createExecutableExtension("class");
      IClasspathEntry entry = JavaCore.newContainerEntry(new Path(XMLBeansEnabler.CONTAINER_ID));
      // the add-library wizard hands in no entry
      page.setSelection(null);
      assertTrue(page.finish());
      assertEquals(entry, page.getSelection());
      page.setSelection(entry);
      Shell shell = new Shell();
      page.createControl(shell);
      assertEquals("XMLBeans Library", page.getTitle());
      assertEquals("The XMLBeans library on the project's build path.", page.getDescription());
      assertNotNull(page.getImage());
      assertTrue(((Label) page.getControl()).getText().startsWith("The XMLBeans library holds"));
      assertTrue(page.finish());
      // When an entry was handed in, finish must return that very object.
      assertSame(entry, page.getSelection());
      shell.dispose();
   }
}
