/*
 * Turns an exception into an ERROR status and writes it to a platform log, either the given
 * plug-in's log or the log reached through this class with the given id on the status.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes exceptions into the Eclipse error log.
 */
public final class LoggingService {

   private LoggingService() {
   }

   public static void logException(Plugin plugin, Throwable t) {
      plugin.getLog().log(newStatus(plugin.getBundle().getSymbolicName(), t));
   }

   public static void logException(String pluginId, Throwable t) {
      // The status is logged through the bundle that holds LoggingService and carries pluginId as
      // its plug-in id.
      Platform.getLog(LoggingService.class).log(newStatus(pluginId, t));
   }

   private static IStatus newStatus(String pluginId, Throwable t) {
      // String.valueOf turns a null exception message into the text "null".
      return new Status(IStatus.ERROR, pluginId, String.valueOf(t.getMessage()), t);
   }
}
