/*
 * Runs as an Equinox application: it starts a workbench and runs the three test classes in the UI
 * thread once startup is done. It then closes the workbench, prints each failure and a
 * passed/failed count, and exits the JVM with status 1 if any test failed.
 */
package com.bea.workshop.xmlbeans.ui;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the workbench and runs the tests in its UI thread; prints "N passed, N failed".
 */
public class TestApplication implements IApplication {

   public Object start(IApplicationContext context) {
      Display display = PlatformUI.createDisplay();
      // A one-element array lets the lambda hand back the result. createAndRunWorkbench returns
      // only after the workbench closes, and result[0] is set before that close.
      Result[] result = new Result[1];
      PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
         public String getInitialWindowPerspectiveId() {
            return "org.eclipse.ui.resourcePerspective";
         }

         public void postStartup() {
            display.asyncExec(() -> {
               result[0] = JUnitCore.runClasses(PropertyPageTest.class, FacetAndContainerTest.class, RulesTest.class);
               PlatformUI.getWorkbench().close();
            });
         }
      });
      for (Failure failure : result[0].getFailures())
         System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
      int failed = result[0].getFailureCount();
      System.out.println((result[0].getRunCount() - failed) + " passed, " + failed + " failed");
      // Started with java -jar, the framework stays up after the application returns.
      System.exit(failed == 0 ? 0 : 1);
      return EXIT_OK;
   }

   public void stop() {
   }
}
