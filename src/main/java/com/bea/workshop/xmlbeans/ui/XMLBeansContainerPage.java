package com.bea.workshop.xmlbeans.ui;

import com.bea.workshop.xmlbeans.core.XMLBeansEnabler;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPageExtension;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * <code>WizardPage</code> for the XMLbeans classpath container.
 */
public class XMLBeansContainerPage
      extends NewElementWizardPage
      implements IClasspathContainerPage, IClasspathContainerPageExtension {

   /**
    * Create a new XMLBeansContainerPage.
    */
   public XMLBeansContainerPage() {
      // The key passed to super names the page; title, description and banner image are all set
      // before any control exists.
      super("XMLBeansContainerPage");
      setTitle(Resources.containerPageTitle);
      setDescription(Resources.containerPageDescription);
      setImageDescriptor(JavaPluginImages.DESC_WIZBAN_ADD_LIBRARY);
   }

   /**
    * Selection method impl, returns the entry handed in through setSelection.
    */
   public IClasspathEntry getSelection() {
      return entry;
   }

   /**
    * The entry is only held here and handed back by getSelection; finish() replaces it only when
    * none was handed in, so an existing entry round-trips unchanged.
    */
   public void setSelection( IClasspathEntry cpentry ) {
      this.entry = cpentry;
   }

   /**
    * The page collects no input, so a single label is its whole control.
    */
   public void createControl( Composite parent ) {
      Label label = new Label( parent, SWT.LEFT );
      label.setText( Resources.containerPageText );
      setControl( label );
   }

   /**
    * Finish method impl.
    */
   public boolean finish() {
      // The add-library wizard hands in no entry; the new library is the XMLBeans container.
      if (entry == null)
         entry = JavaCore.newContainerEntry(new Path(XMLBeansEnabler.CONTAINER_ID));
      // Always true, because nothing on the page can be invalid.
      return true;
   }

   // Classpath Entry container-in/container-out.
   // Since no data is being collected from within this page, this can be delegated out.
   private IClasspathEntry entry;

   public void initialize(IJavaProject project, IClasspathEntry[] currentEntries) {}


   private final static class Resources extends NLS {

      static {
         // Messages load under the outer class's qualified name, so bundle keys must match the
         // three field names below.
         NLS.initializeMessages(XMLBeansContainerPage.class.getName(), Resources.class);
      }

      public static String containerPageTitle;
      public static String containerPageDescription;
      public static String containerPageText;

   }

}
