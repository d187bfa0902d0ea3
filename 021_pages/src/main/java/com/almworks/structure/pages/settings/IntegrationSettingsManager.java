package com.almworks.structure.pages.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configured Confluence integrations.
 */
public interface IntegrationSettingsManager {
  /**
   * Null when no integration has this id.
   */
  @Nullable
  IntegrationSettings getById(int id);

  /**
   * The integration that goes through the application link with this id.
   */
  @Nullable
  IntegrationSettings getByApplication(@NotNull String applicationId);

  /**
   * May be empty; never null.
   */
  @NotNull
  Iterable<IntegrationSettings> getAll();

  /**
   * The listener hears of every integration added, changed or removed from now on.
   */
  void addListener(@NotNull BaseIntegrationSettingsListener listener);
}
