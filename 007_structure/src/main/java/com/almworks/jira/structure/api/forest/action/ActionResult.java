package com.almworks.jira.structure.api.forest.action;

import com.almworks.integers.LongLongMap;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a forest source did for an action.
 */
public interface ActionResult {
  /** Temporary (negative) row IDs of the action's fragment to the IDs of the rows created for them. */
  @Nullable
  LongLongMap getRowIdReplacements();

  /** Effects that generators made on items for the action (changing fields, links...), batch by batch. */
  @NotNull
  List<AppliedEffectBatch> getAppliedEffects();

  /** Effects that could not be made. */
  @NotNull
  List<EffectProblem> getEffectProblems();
}
