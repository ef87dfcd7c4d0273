/*
 * Installs the XMLBeans facet on a project. execute copies every value from the install
 * configuration's in-memory store into the project's XMLBeans node, flushes it, then switches on
 * the builder and its library. isInstalled answers whether the facet is on a project and logs any
 * failure.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The XMLBeans facet. As the delegate of its install action it writes the configuration into the
 * project's XMLBeans preferences and switches the builder on.
 */
public class XMLBeansBuilderFacet implements IDelegate {

   public static final String FACET_ID = "com.bea.workshop.xmlbeans";

   public static boolean isInstalled(IProject project) {
      try {
         IFacetedProject facetedProject = ProjectFacetsManager.create(project);
         // create returns null for a project that cannot be faceted, which counts as not
         // installed.
         return facetedProject != null
               && facetedProject.hasProjectFacet(ProjectFacetsManager.getProjectFacet(FACET_ID));
      }
      catch (CoreException ce) {
         // A failure is logged and reported as not installed, so callers never see the exception.
         LoggingService.logException(XMLBeansPrefs.QUALIFIER, ce);
         return false;
      }
   }

   public void execute(IProject project, IProjectFacetVersion fv, Object config,
                       IProgressMonitor monitor) throws CoreException {
      XMLBeansPrefs prefs = new XMLBeansPrefs(project);
      IEclipsePreferences node = prefs.getPrefsNode();
      // The cast holds because the configuration's prefs have no project, so their store is an
      // in-memory PreferenceStore.
      PreferenceStore chosen = (PreferenceStore)
            ((XMLBeansBuilderFacetConfiguration) config).getXMLBeansPrefs().getPrefsStore();
      // preferenceNames lists only the keys set in that store, so values the user never set are
      // not written and the getters fall back to their defaults.
      for (String name : chosen.preferenceNames())
         node.put(name, chosen.getString(name));
      // The settings are flushed before the enabler changes the build spec and classpath.
      prefs.save();
      new XMLBeansEnabler().enable(project);
   }
}
