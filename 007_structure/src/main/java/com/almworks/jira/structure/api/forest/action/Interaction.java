package com.almworks.jira.structure.api.forest.action;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The questions an action needs answered before it can be done.
 */
public interface Interaction {
  /**
   * Never null by contract, so callers can iterate without a null check.
   */
  @NotNull
  List<InteractionParameter> getParameters();
}
