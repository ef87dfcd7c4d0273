/*
 * Holds a builder's per-project settings in the project-scope preference node named by the
 * qualifier, plus an in-memory list of the source folders the builder reads. load fills that list
 * from the node, keeping only entries that are still source folders on the raw classpath, and
 * setSourcePaths writes the list back into the node. Nothing reaches disk until save flushes the
 * node. The JFace store is made on first use and is kept apart from the list.
 */
package com.bea.workshop.common.builder.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A builder's per-project preferences, kept in the project's preference node of the builder's
 * qualifier: the source folders the builder reads from and its default output.
 */
public class BuilderPathPrefs implements IBuilderPrefs {

   /**
    * The stored value is a comma-separated list of portable source-folder paths.
    */
   private static final String SOURCE_PATHS = "source_paths";

   private final IProject project;
   private final String qualifier;
   private final String defaultOutput;
   /**
    * Created on first call to getPrefsStore and reused afterwards.
    */
   private IPreferenceStore store;
   /**
    * Stays empty until load or setSourcePaths replaces it.
    */
   private List<IClasspathEntry> sourcePaths = new ArrayList<IClasspathEntry>();

   public BuilderPathPrefs(IProject project, String qualifier, String defaultOutput) {
      this.project = project;
      this.qualifier = qualifier;
      this.defaultOutput = defaultOutput;
   }

   public IProject getProject() {
      return project;
   }

   public IEclipsePreferences getPrefsNode() {
      return new ProjectScope(project).getNode(qualifier);
   }

   public IPreferenceStore getPrefsStore() {
      // Without a project (one that is still being created) the values are held in memory.
      if (store == null)
         store = project == null ? new PreferenceStore()
               : new ScopedPreferenceStore(new ProjectScope(project), qualifier);
      return store;
   }

   /**
    * Reads the source paths: the stored ones that are still source folders of the Java project,
    * or all its source folders when none are stored.
    */
   public void load() throws CoreException {
      String stored = getPrefsNode().get(SOURCE_PATHS, null);
      // A stored empty string still splits into one empty name, which matches no folder, so it
      // selects none; only an unset key (null) selects all.
      List<String> names = stored == null ? null : Arrays.asList(stored.split(","));
      sourcePaths = new ArrayList<IClasspathEntry>();
      // The result follows the raw classpath order, not the stored order; with "/p/src" stored,
      // only the /p/src source entry is kept.
      for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
         if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE
               && (names == null || names.contains(entry.getPath().toPortableString())))
            sourcePaths.add(entry);
      }
   }

   public List<IClasspathEntry> getSourcePaths() {
      return sourcePaths;
   }

   public void setSourcePaths(List<IClasspathEntry> paths) {
      // The list is copied, so later changes to the caller's list do not show through
      // getSourcePaths.
      sourcePaths = new ArrayList<IClasspathEntry>(paths);
      StringBuilder sb = new StringBuilder();
      for (IClasspathEntry entry : paths)
         sb.append(sb.length() > 0 ? "," : "").append(entry.getPath().toPortableString());
      // Only the node is changed here; save must follow for the value to persist.
      getPrefsNode().put(SOURCE_PATHS, sb.toString());
   }

   public IPath getDefaultOutput() {
      // The key is read through the preference store, so a value set in an in-memory store is seen
      // as well; an empty value falls back to the constructor's default.
      return new Path(getString("default_output", defaultOutput));
   }

   /**
    * The stored value of the key, or the given default when it is unset or empty.
    */
   protected String getString(String key, String def) {
      String value = getPrefsStore().getString(key);
      // IPreferenceStore.getString returns an empty string for an unset key, so unset and empty
      // are treated alike.
      return value.length() == 0 ? def : value;
   }

   /**
    * Writes the project's preference node to disk.
    */
   public void save() throws CoreException {
      try {
         getPrefsNode().flush();
      }
      catch (BackingStoreException e) {
         throw new CoreException(new Status(IStatus.ERROR, qualifier, e.getMessage(), e));
      }
   }
}
