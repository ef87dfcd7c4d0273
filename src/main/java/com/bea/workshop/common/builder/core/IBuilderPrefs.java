package com.bea.workshop.common.builder.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A builder's preferences for one project.
 */
public interface IBuilderPrefs {

   /**
    * Reads the preferences from the project.
    */
   void load() throws CoreException;

   /**
    * The store that the preference editors read and write.
    */
   IPreferenceStore getPrefsStore();
}
