package com.almworks.jira.structure.api.attribute;

import org.jetbrains.annotations.NotNull;

/**
 * Loaded row values together with the checker that tells whether they have gone out of date.
 */
public class RowValuesWithUpdateChecker {
  @NotNull
  private final RowValues myValues;
  @NotNull
  private final AttributeUpdateChecker myUpdateChecker;

  /**
   * Pairs the values with the checker that tells when they must be reloaded.
   */
  public RowValuesWithUpdateChecker(@NotNull RowValues values, @NotNull AttributeUpdateChecker updateChecker) {
    myValues = values;
    myUpdateChecker = updateChecker;
  }


}
