package com.almworks.jira.structure.api.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings of the structure panel on host pages; null values are not set (a wider scope or the
 * plugin default decides).
 */
public interface UISettings {
  /**
   * Null means no strategy is set for this page here. The page itself must not be null.
   */
  @Nullable
  AutoSwitchStrategy getAutoSwitchStrategy(@NotNull StructurePage page);

  @Nullable
  Boolean getAutoCollapseStructurePanel();

  @Nullable
  Boolean getKeepStructureWhileNavigating();

  /**
   * @return true if at least one setting has a value
   */
  boolean isAnythingSet();
}
