package com.almworks.jira.structure.api.forest.action;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown by a forest source when the action needs the user's answers; repeat the action with them in its parameters.
 */
public class StructureInteractionException extends StructureException {
  @NotNull
  private final Interaction myInteraction;

  public StructureInteractionException(@NotNull Interaction interaction) {
    // Reported as INVALID_PARAMETER; the message only lists the parameters, the full questions
    // come from getInteraction().
    super(StructureErrors.INVALID_PARAMETER, "interaction required: " + interaction.getParameters());
    myInteraction = interaction;
  }

  @NotNull
  public Interaction getInteraction() {
    return myInteraction;
  }
}
