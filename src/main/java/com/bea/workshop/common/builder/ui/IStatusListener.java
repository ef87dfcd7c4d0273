package com.bea.workshop.common.builder.ui;

import org.eclipse.core.runtime.IStatus;

/**
 * Told by a control of a page whenever its status changes.
 */
public interface IStatusListener {

   /**
    * @return <code>true</code> while no control of the page is in error
    */
   boolean statusChanged(String controlId, IStatus status);
}
