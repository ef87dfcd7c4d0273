/*
 * Helpers the UI tests share: they create numbered Java projects and open the project Properties
 * dialog on the XMLBeans page without blocking. They find widgets by walking the control tree and
 * matching label or button text, and they simulate typing and pressing by firing SWT events. Every
 * action ends by spinning the event loop, so queued updates land before the test asserts. All of
 * them expect the UI thread, since spin uses Display.getCurrent.
 */
package com.bea.workshop.xmlbeans.ui;

import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Test helpers: Java projects, the property dialog and its widgets.
 */
final class Ui {

   static final String PAGE_ID = "com.bea.workshop.xmlbeans.ui.XMLBeansPropertyPage";
   /**
    * Numbers the projects P1, P2 and so on, so each call in one run gets a new project.
    */
   private static int count;

   /** A Java project with source folder src and output bin, and the given extra natures. */
   static IProject javaProject(String... natures) throws CoreException {
      IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P" + ++count);
      IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
      // The Java nature comes first, then the extras; with no extras the array holds only the Java
      // nature.
      String[] ids = new String[natures.length + 1];
      ids[0] = JavaCore.NATURE_ID;
      System.arraycopy(natures, 0, ids, 1, natures.length);
      description.setNatureIds(ids);
      project.create(description, null);
      project.open(null);
      project.getFolder("src").create(true, true, null);
      // Replaces the classpath with the src entry alone, so a fresh project has exactly one
      // classpath entry.
      JavaCore.create(project).setRawClasspath(
            new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")) },
            project.getFullPath().append("bin"), null);
      return project;
   }

   /** Whether the project's build spec holds the XMLBeans builder. */
   static boolean hasBuilder(IProject project) throws CoreException {
      return Arrays.stream(project.getDescription().getBuildSpec())
            .anyMatch(c -> c.getBuilderName().equals(XMLBeansEnabler.BUILDER_ID));
   }

   static PreferenceDialog open(IProject project) {
      PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, PAGE_ID, null, null);
      // Not blocking, so open returns at once and the test can drive the dialog from the same
      // thread.
      dialog.setBlockOnOpen(false);
      dialog.open();
      return dialog;
   }

   /**
    * Walks the tree depth-first, a parent before its children, so get(0) is the first match in
    * that order. A Composite that is itself of the type is both added and searched.
    */
   static <T extends Control> List<T> all(Composite root, Class<T> type) {
      List<T> found = new ArrayList<T>();
      for (Control child : root.getChildren()) {
         if (type.isInstance(child))
            found.add(type.cast(child));
         if (child instanceof Composite)
            found.addAll(all((Composite) child, type));
      }
      return found;
   }

   /** The text field right after the label that reads text. */
   static Text text(Composite root, String label) {
      for (Label l : all(root, Label.class)) {
         if (l.getText().equals(label)) {
            // The field must be the next sibling of its label in the same parent. A label that is
            // the last child is passed over, and a non-Text sibling throws ClassCastException.
            Control[] siblings = l.getParent().getChildren();
            for (int i = 0; i < siblings.length - 1; i++)
               if (siblings[i] == l)
                  return (Text) siblings[i + 1];
         }
      }
      throw new AssertionError("no field " + label);
   }

   /** Types into a field: sets its text and releases a key, as field editors validate on either. */
   static void type(Text text, String value) {
      text.setText(value);
      text.notifyListeners(SWT.KeyUp, new Event());
      // A condition that is already true makes spin dispatch the pending events once and return.
      spin(() -> true);
   }

   static Label label(Composite root, String text) {
      return all(root, Label.class).stream().filter(l -> l.getText().equals(text)).findFirst().get();
   }

   /** The button whose text or dialog button id (its data) matches. */
   static Button button(Composite root, Object textOrId) {
      // Text is compared before the data id, the first match in tree order wins, and get throws
      // NoSuchElementException when nothing matches.
      return all(root, Button.class).stream()
            .filter(b -> b.getText().equals(textOrId) || textOrId.equals(b.getData())).findFirst().get();
   }

   /** Selects a check box or radio button, or presses a push button. */
   static void press(Button button) {
      // setSelection fires no event, so the Selection event is sent by hand after the state flips.
      if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
         button.setSelection(!button.getSelection());
      button.notifyListeners(SWT.Selection, new Event());
      spin(() -> true);
   }

   /** Runs the event loop until the condition holds, for ten seconds at the most. */
   static boolean spin(BooleanSupplier condition) {
      Display display = Display.getCurrent();
      // A condition true at once returns after one pass of dispatching. One that never holds is
      // checked every 20 ms and gives false after about 10000 ms.
      long end = System.currentTimeMillis() + 10000;
      do {
         while (display.readAndDispatch()) {
         }
         if (condition.getAsBoolean())
            return true;
         try {
            Thread.sleep(20);
         }
         catch (InterruptedException e) {
            // An interrupt ends the wait with false.
            return false;
         }
      } while (System.currentTimeMillis() < end);
      return false;
   }
}
