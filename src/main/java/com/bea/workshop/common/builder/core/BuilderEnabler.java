/*
 * Adds or removes one builder's command in a project's build spec. Both directions go through
 * setEnabled, which edits a copy of the spec and writes it back only when the builder's presence
 * has to change.
 */
package com.bea.workshop.common.builder.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * Switches one builder on or off for a project by adding or removing its command in the
 * project's build spec.
 */
public class BuilderEnabler {

   private final String builderId;

   public BuilderEnabler(String builderId) {
      this.builderId = builderId;
   }

   public void enable(IProject project) throws CoreException {
      setEnabled(project, true);
   }

   public void disable(IProject project) throws CoreException {
      setEnabled(project, false);
   }

   private void setEnabled(IProject project, boolean enabled) throws CoreException {
      IProjectDescription description = project.getDescription();
      List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
      // removeIf drops every command of this builder, so duplicate entries collapse into one, and
      // it reports whether any were there.
      boolean present = commands.removeIf(c -> c.getBuilderName().equals(builderId));
      // The spec already matches the wanted state, so nothing is written; for example, enabling a
      // builder that is present returns here.
      if (present == enabled)
         return;
      if (enabled) {
         ICommand command = description.newCommand();
         command.setBuilderName(builderId);
         // The new command goes to the end of the list, so the builder runs after the ones already
         // in the spec.
         commands.add(command);
      }
      description.setBuildSpec(commands.toArray(new ICommand[0]));
      project.setDescription(description, null);
   }
}
