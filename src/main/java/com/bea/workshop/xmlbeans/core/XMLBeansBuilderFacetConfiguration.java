/*
 * Collects the XMLBeans choices made before the facet is installed, in prefs with no project and
 * therefore an in-memory store, which XMLBeansBuilderFacet.execute then copies into the project.
 */
package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory;

/**
 * The configuration of the XMLBeans facet's install action: the roots, schema type system name
 * and XML options chosen for the project, held in memory until the facet is installed.
 */
public class XMLBeansBuilderFacetConfiguration {

   /**
    * The constructor without a project gives a store that lives only in memory.
    */
   private final XMLBeansPrefs prefs = new XMLBeansPrefs();

   public XMLBeansPrefs getXMLBeansPrefs() {
      return prefs;
   }

   public void setGenRoot(IPath root) {
      prefs.getPrefsStore().setValue("gen_root", root.toPortableString());
   }

   public void setGenClassRoot(IPath root) {
      // The class root is stored under "default_output", the key getGenClassRoot reads through
      // getDefaultOutput.
      prefs.getPrefsStore().setValue("default_output", root.toPortableString());
   }

   public void setSchemaTypeName(String name) {
      prefs.getPrefsStore().setValue("schema-type-name", name);
   }

   /**
    * Creates the configuration for the facet framework.
    */
   public static class Factory implements IActionConfigFactory {
      public Object create() {
         // A new, empty configuration for each install action.
         return new XMLBeansBuilderFacetConfiguration();
      }
   }
}
