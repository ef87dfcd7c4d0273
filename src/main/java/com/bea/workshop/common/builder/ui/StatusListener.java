/*
 * Tracks the latest status of each control by id and reduces them to the most severe one. An error
 * becomes the page's error message and makes the call return false; anything else clears the error
 * and becomes the page's plain message.
 */
package com.bea.workshop.common.builder.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;

/**
 * Keeps the latest status of each control of a page and shows the most severe one there: an error
 * as the page's error message, otherwise the status's message.
 */
public class StatusListener implements IStatusListener {

   private final DialogPage page;
   private final Map<String, IStatus> statuses = new HashMap<String, IStatus>();

   public StatusListener(DialogPage page) {
      this.page = page;
   }

   public boolean statusChanged(String controlId, IStatus status) {
      // A new status replaces the control's previous one, so a control going back to OK clears its
      // own error.
      statuses.put(controlId, status);
      // Starting from the new status and replacing it only on strictly higher severity means a tie
      // goes to the status just reported.
      IStatus worst = status;
      for (IStatus s : statuses.values()) {
         if (s.getSeverity() > worst.getSeverity())
            worst = s;
      }
      if (worst.matches(IStatus.ERROR)) {
         page.setErrorMessage(worst.getMessage());
         return false;
      }
      page.setErrorMessage(null);
      page.setMessage(worst.getMessage());
      return true;
   }
}
