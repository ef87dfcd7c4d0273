/*
 * Checks, without opening any dialog, the rules the property page relies on. These are
 * GenRootValidator's messages for empty, bad or overlapping roots and for roots inside the Java
 * output or source folders, XMLBeansPrefs' check of schema type system names, and how
 * StatusListener keeps a page's error message while any key reports an error.
 */
package com.bea.workshop.xmlbeans.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.common.builder.ui.StatusListener;
import com.bea.workshop.xmlbeans.core.GenRootValidator;
import com.bea.workshop.xmlbeans.core.XMLBeansBuilderPlugin;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

/**
 * The rules the jobs rest on: root validation, schema type system names, page status.
 */
public class RulesTest {

   /**
    * Looks expected messages up the same way the plugin does, so the tests don't depend on their
    * wording.
    */
   private static String message(String key) {
      return XMLBeansBuilderPlugin.getResourceString(key);
   }

   @Test
   public void genRootErrors() throws CoreException {
      assertEquals(message("gen-root-empty"), GenRootValidator.validate(" ", null).getMessage());
      assertEquals(message("gen-root-invalid"), GenRootValidator.validate("/abs", null).getMessage());
      assertEquals(message("gen-root-invalid"), GenRootValidator.validate("../up", null).getMessage());
      // Two roots overlap when one equals or contains the other, so gen/classes under gen and gen
      // under gen/src fail. gen and generated share only a prefix and pass.
      assertEquals(message("gen-roots-overlap"), GenRootValidator.validate("gen", "gen").getMessage());
      assertEquals(message("gen-roots-overlap"), GenRootValidator.validate("gen/classes", "gen").getMessage());
      assertEquals(message("gen-roots-overlap"), GenRootValidator.validate("gen", "gen/src").getMessage());
      assertTrue(GenRootValidator.validate("gen", "generated").isOK());

      IJavaProject jp = JavaCore.create(Ui.javaProject());
      // On this project bin is the output folder and src the source folder. With true, bin is
      // refused; with false, src/classes is refused.
      assertEquals(message("gen-root-in-output"), GenRootValidator.validate("bin", null, true, jp, null).getMessage());
      assertEquals(message("gen-class-root-in-source"),
            GenRootValidator.validate("src/classes", null, false, jp, null).getMessage());
      assertTrue(GenRootValidator.validate("src/gen", null, true, jp, null).isOK());
   }

   @Test
   public void schemaTypeSystemNameMustBeAJavaIdentifier() {
      // Empty names, a leading digit, a reserved word and a dotted name are all errors.
      for (String bad : new String[] { "", "1st", "class", "a.b" })
         assertEquals(bad, IStatus.ERROR, XMLBeansPrefs.validateSchemaTypeSystemName(bad).getSeverity());
      assertTrue(XMLBeansPrefs.validateSchemaTypeSystemName("Orders_TS").isOK());
   }

   @Test
   public void statusListenerBlocksWhileAnyControlIsInError() {
      DialogPage page = new DialogPage() {
         public void createControl(Composite parent) {
         }
      };
      StatusListener listener = new StatusListener(page);
      IStatus error = new Status(IStatus.ERROR, "test", "bad root");
      assertFalse(listener.statusChanged("a", error));
      // b turning OK still blocks the page, because a reports an error; only a turning OK clears
      // the message.
      assertFalse(listener.statusChanged("b", Status.OK_STATUS));
      assertEquals("bad root", page.getErrorMessage());
      assertTrue(listener.statusChanged("a", Status.OK_STATUS));
      assertNull(page.getErrorMessage());
   }
}
