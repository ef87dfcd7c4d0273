/*
 * Stand-in for the WST facet UI (org.eclipse.wst.common.project.facet.ui), which no package
 * registry serves: only what the XMLBeans plug-in calls.
 */
package org.eclipse.wst.common.project.facet.ui;

import org.eclipse.jface.wizard.WizardPage;

/**
 * A page of the wizard that installs a facet, registered for the facet's action through the
 * wizardPages extension point. It edits the action's configuration object.
 */
public abstract class AbstractFacetWizardPage extends WizardPage {

   protected IWizardContext context;

   protected AbstractFacetWizardPage(String name) {
      super(name);
   }

   public void setWizardContext(IWizardContext context) {
      this.context = context;
   }

   public abstract void setConfig(Object config);

   public abstract void transferStateToConfig();
}
