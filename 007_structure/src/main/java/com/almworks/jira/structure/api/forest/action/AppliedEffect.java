package com.almworks.jira.structure.api.forest.action;

import com.atlassian.annotations.PublicApi;

/**
 * Effect recorded for the row returned by getGeneratorRowId, with external and reversible flags.
 */
@PublicApi
public interface AppliedEffect {
  /**
   * Row id that pairs with EffectProblem.getGeneratorRowId for the same action.
   */
  long getGeneratorRowId();

  boolean isExternal();

  String getDescription();

  boolean isReversible();
}
