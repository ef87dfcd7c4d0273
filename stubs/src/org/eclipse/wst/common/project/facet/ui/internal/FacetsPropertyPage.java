/*
 * Stand-in for the WST facet UI (org.eclipse.wst.common.project.facet.ui), which no package
 * registry serves: a plain Project Facets property page.
 */
package org.eclipse.wst.common.project.facet.ui.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.ui.AbstractFacetWizardPage;

/**
 * Lists the facets that the facet framework knows, checked where the project has them. Checking
 * one installs it through a wizard of the pages registered for its install action.
 */
public class FacetsPropertyPage extends PropertyPage {

   private Table table;

   protected Control createContents(Composite parent) {
      noDefaultAndApplyButton();
      table = new Table(parent, SWT.CHECK | SWT.BORDER);
      table.addListener(SWT.Selection, e -> {
         // This stub installs a facet as soon as its row is checked, and unchecking only redraws
         // the table, so the facet stays installed. The WST page lets facets be removed and
         // applies its changes when the dialog is confirmed.
         if (e.detail == SWT.CHECK && ((TableItem) e.item).getChecked())
            install((IProjectFacet) e.item.getData());
         refresh();
      });
      refresh();
      return table;
   }

   private IProject getProject() {
      return getElement().getAdapter(IProject.class);
   }

   private void refresh() {
      table.removeAll();
      try {
         IFacetedProject facetedProject = ProjectFacetsManager.create(getProject());
         for (IProjectFacet facet : ProjectFacetsManager.getProjectFacets()) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(facet.getLabel());
            item.setData(facet);
            item.setChecked(facetedProject != null && facetedProject.hasProjectFacet(facet));
         }
      }
      catch (CoreException ce) {
         setErrorMessage(ce.getMessage());
      }
   }

   private void install(IProjectFacet facet) {
      IProject project = getProject();
      try {
         IProjectFacetVersion fv = facet.getDefaultVersion();
         Object config = fv.createActionConfig(IFacetedProject.Action.Type.INSTALL, project.getName());
         String actionId = fv.getActionDefinition(Collections.emptySet(),
                                                  IFacetedProject.Action.Type.INSTALL).getId();
         List<AbstractFacetWizardPage> pages = new ArrayList<AbstractFacetWizardPage>();
         for (IConfigurationElement element : Platform.getExtensionRegistry()
               .getConfigurationElementsFor("org.eclipse.wst.common.project.facet.ui.wizardPages")) {
            if (!actionId.equals(element.getAttribute("action")))
               continue;
            for (IConfigurationElement page : element.getChildren("page")) {
               AbstractFacetWizardPage wizardPage =
                     (AbstractFacetWizardPage) page.createExecutableExtension("class");
               wizardPage.setWizardContext(project::getName);
               wizardPage.setConfig(config);
               pages.add(wizardPage);
            }
         }
         Wizard wizard = new Wizard() {
            public void addPages() {
               pages.forEach(this::addPage);
            }

            public boolean performFinish() {
               pages.forEach(AbstractFacetWizardPage::transferStateToConfig);
               try {
                  ProjectFacetsManager.create(project, true, null).installProjectFacet(fv, config, null);
                  return true;
               }
               catch (CoreException ce) {
                  setErrorMessage(ce.getMessage());
                  return false;
               }
            }
         };
         if (pages.isEmpty())
            wizard.performFinish();
         else
            new WizardDialog(getShell(), wizard).open();
      }
      catch (CoreException ce) {
         setErrorMessage(ce.getMessage());
      }
   }
}
