/*
 * Stand-in for the WST facet UI (org.eclipse.wst.common.project.facet.ui), which no package
 * registry serves: only what the XMLBeans plug-in calls.
 */
package org.eclipse.wst.common.project.facet.ui;

/**
 * What a facet wizard page knows of the wizard it is in.
 */
public interface IWizardContext {

   /**
    * WST's interface declares more methods.
    */
   String getProjectName();
}
