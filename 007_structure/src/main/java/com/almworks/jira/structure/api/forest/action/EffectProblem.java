package com.almworks.jira.structure.api.forest.action;

/**
 * Problem tied to a generator row, listed by UpdateResult.Success next to applied effects.
 */
public interface EffectProblem {
  /**
   * Same row id space as AppliedEffect.getGeneratorRowId.
   */
  long getGeneratorRowId();
  String getDescription();
}
