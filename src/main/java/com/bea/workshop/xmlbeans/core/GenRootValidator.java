/*
 * Validates a generated source or class root given relative to the project. The two-argument check
 * handles path syntax and overlap with the other root. The five-argument check runs that first,
 * then checks against the Java output folder and, for a class root, the source folders. Every
 * failure is an ERROR status with a message from the builder's resource bundle.
 */
package com.bea.workshop.xmlbeans.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Checks a generated source or class root, a path relative to the project.
 */
public final class GenRootValidator {

   public static final IStatus OK_STATUS = Status.OK_STATUS;

   private GenRootValidator() {
   }

   /**
    * The checks that need no project: the root is a relative path that neither equals nor
    * contains nor lies inside the other root.
    */
   public static IStatus validate(String root, String otherRoot) {
      // Null or blank input is rejected before a Path is built.
      if (root == null || root.trim().length() == 0)
         return error("gen-root-empty");
      IPath path = new Path(root);
      // Rejects syntax the workspace refuses, an absolute path such as "/gen", a device such as
      // "C:", an empty path, and a first ".." that would leave the project.
      if (!Path.EMPTY.isValidPath(root) || path.isAbsolute() || path.getDevice() != null
            || path.segmentCount() == 0 || path.segment(0).equals(".."))
         return error("gen-root-invalid");
      if (otherRoot != null && otherRoot.trim().length() > 0) {
         IPath other = new Path(otherRoot);
         // isPrefixOf compares whole segments, so "gen" and "gen/classes" overlap while "gen" and
         // "generated" do not; equal roots also count as overlapping.
         if (other.isPrefixOf(path) || path.isPrefixOf(other))
            return error("gen-roots-overlap");
      }
      return OK_STATUS;
   }

   /**
    * Adds the checks against the Java project's classpath: no root may lie in the Java output
    * folder, and the class root may not overlap a source folder.
    */
   public static IStatus validate(String root, String otherRoot, boolean srcRoot,
                                  IJavaProject javaProject, XMLBeansPrefs prefs) {
      IStatus status = validate(root, otherRoot);
      if (!status.isOK())
         return status;
      // The root is made workspace-absolute to compare with the classpath; for project /p, "gen"
      // becomes "/p/gen".
      IPath path = javaProject.getPath().append(root);
      try {
         IPath output = javaProject.getOutputLocation();
         // An output location of the project itself ("/p", one segment) is skipped, since every
         // root would lie inside it.
         if (output.segmentCount() > 1 && output.isPrefixOf(path))
            return error("gen-root-in-output");
         // Only a class root is checked against source folders; a source root may sit in one.
         if (!srcRoot) {
            for (IClasspathEntry entry : javaProject.getRawClasspath()) {
               IPath source = entry.getPath();
               // A source folder that is the project itself is skipped for the same reason as the
               // output.
               if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && source.segmentCount() > 1
                     && (source.isPrefixOf(path) || path.isPrefixOf(source)))
                  return error("gen-class-root-in-source");
            }
         }
      }
      catch (CoreException ce) {
         // A classpath read failure is returned as the status in place of a validation result.
         return ce.getStatus();
      }
      return OK_STATUS;
   }

   private static IStatus error(String key) {
      // The message comes from the builder's resource bundle, or "!key!" when the key is missing.
      return new Status(IStatus.ERROR, XMLBeansPrefs.QUALIFIER,
                        XMLBeansBuilderPlugin.getResourceString(key));
   }
}
