/*
 * The XMLBeans builder UI plug-in. It records its running instance between start and stop, and
 * looks up and formats its strings from a resource bundle loaded once.
 */
package com.bea.workshop.xmlbeans.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the XMLBeans builder UI, with its strings.
 */
public class XMLBeansBuilderUIPlugin extends AbstractUIPlugin {

   /**
    * Set in start and cleared in stop, so getDefault is null outside that span.
    */
   private static XMLBeansBuilderUIPlugin plugin;

   private static final ResourceBundle RESOURCES =
         ResourceBundle.getBundle("com.bea.workshop.xmlbeans.ui.XMLBeansBuilderUIPluginResources");

   public void start(BundleContext context) throws Exception {
      super.start(context);
      plugin = this;
   }

   public void stop(BundleContext context) throws Exception {
      plugin = null;
      super.stop(context);
   }

   public static XMLBeansBuilderUIPlugin getDefault() {
      return plugin;
   }

   /**
    * The string of the key, or the key itself in !...! when the bundle lacks it.
    */
   public static String getResourceString(String key) {
      try {
         return RESOURCES.getString(key);
      }
      catch (MissingResourceException e) {
         return "!" + key + "!";
      }
   }

   public static String getString(String key, Object... args) {
      // MessageFormat fills the numbered placeholders: "Building {0}" with "Orders" gives
      // "Building Orders". A missing key still formats, as "!key!".
      return MessageFormat.format(getResourceString(key), args);
   }
}
