/*
 * Adds the XMLBeans settings on top of the builder path prefs, all under this plug-in's qualifier:
 * generated source root, generated class root (the default output), schema type system name, and
 * name validation. The constructor without a project keeps everything in memory for the facet
 * install, and load then does nothing.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.builder.core.BuilderPathPrefs;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaConventions;

/**
 * The XMLBeans builder's preferences of a project: the generated source and class roots, the
 * schema type system name and the XML options.
 */
public class XMLBeansPrefs extends BuilderPathPrefs {

   public static final String QUALIFIER = "com.bea.workshop.xmlbeans.core";

   public XMLBeansPrefs(IProject project) {
      // Without a stored "default_output", the class root is ".xbean_bin".
      super(project, QUALIFIER, ".xbean_bin");
   }

   /**
    * Preferences for a project that does not exist yet, held in memory until the facet is
    * installed.
    */
   public XMLBeansPrefs() {
      this(null);
   }

   public void load() {
      // With no project there is nothing to read, and the source paths stay empty.
      if (getProject() == null)
         return;
      try {
         super.load();
      }
      catch (CoreException ce) {
         // Failures are logged, not thrown. Because super.load resets the list before reading the
         // classpath, a failed read leaves the source paths empty.
         LoggingService.logException(QUALIFIER, ce);
      }
   }

   public IPath getGenRoot() {
      // Without a stored "gen_root", the source root is ".xbean_src".
      return new Path(getString("gen_root", ".xbean_src"));
   }

   public IPath getGenClassRoot() {
      return getDefaultOutput();
   }

   public String getTypeSystemName() {
      // The default is built from the project's name: project "Orders" gives "OrdersTypeSystem".
      return getString("schema-type-name", getDefaultSchemaTypeSystemName(getProject().getName()));
   }

   public static String getDefaultSchemaTypeSystemName(String projectName) {
      return projectName + "TypeSystem";
   }

   public static IStatus validateSchemaTypeSystemName(String name) {
      // Only an ERROR from the Java 1.5 identifier check rejects a name, so a name that draws a
      // warning passes while "Orders TypeSystem", with its space, fails.
      if (name == null || name.length() == 0
            || JavaConventions.validateIdentifier(name, "1.5", "1.5").getSeverity() == IStatus.ERROR)
         return new Status(IStatus.ERROR, QUALIFIER,
                           XMLBeansBuilderPlugin.getResourceString("schema-type-name-invalid"));
      return Status.OK_STATUS;
   }
}
