/*
 * Looks up the XMLBeans builder's strings in a resource bundle loaded once when the class is
 * initialised.
 */
package com.bea.workshop.xmlbeans.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The XMLBeans builder's strings.
 */
public final class XMLBeansBuilderPlugin {

   private static final ResourceBundle RESOURCES =
         ResourceBundle.getBundle("com.bea.workshop.xmlbeans.core.XMLBeansBuilderPluginResources");

   private XMLBeansBuilderPlugin() {
   }

   /**
    * The string of the key, or the key itself in !...! when the bundle lacks it.
    */
   public static String getResourceString(String key) {
      try {
         return RESOURCES.getString(key);
      }
      catch (MissingResourceException e) {
         // A missing key comes back marked, for example "!gen-root-empty!", in place of an
         // exception.
         return "!" + key + "!";
      }
   }
}
