/*
 * Extends the builder switch so that enabling or disabling the XMLBeans builder also adds or
 * removes the XMLBeans library container on the Java project's raw classpath. Both changes are
 * skipped when already in the wanted state.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.common.builder.core.BuilderEnabler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Switches the XMLBeans builder on or off, together with the XMLBeans library on the Java build
 * path.
 */
public class XMLBeansEnabler extends BuilderEnabler {

   public static final String BUILDER_ID = "com.bea.workshop.xmlbeans.core.XMLBeansBuilder";
   public static final String CONTAINER_ID = "com.bea.workshop.xmlbeans.core.XMLBEANS_CONTAINER";

   public XMLBeansEnabler() {
      super(BUILDER_ID);
   }

   public void enable(IProject project) throws CoreException {
      // The build spec changes first; if that throws, the classpath is left untouched.
      super.enable(project);
      setLibrary(project, true);
   }

   public void disable(IProject project) throws CoreException {
      super.disable(project);
      setLibrary(project, false);
   }

   private void setLibrary(IProject project, boolean present) throws CoreException {
      IJavaProject javaProject = JavaCore.create(project);
      // contains and remove compare by equals, so only an entry equal to this plain container
      // entry counts as present.
      IClasspathEntry container = JavaCore.newContainerEntry(new Path(CONTAINER_ID));
      List<IClasspathEntry> entries =
            new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
      // The classpath already matches, so setRawClasspath is not called; for example, disabling
      // when the container is absent.
      if (entries.contains(container) == present)
         return;
      if (present)
         entries.add(container);
      else
         entries.remove(container);
      javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
   }
}
