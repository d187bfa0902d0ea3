package com.almworks.structure.pages.settings;

import org.jetbrains.annotations.NotNull;

/**
 * Told when an integration is added, changed or removed; override the events of interest.
 */
public abstract class BaseIntegrationSettingsListener {
  /**
   * Every method does nothing here, so a subclass overrides only what it needs.
   */
  public void onSettingsAdded(@NotNull IntegrationSettings settings) {
  }

  public void onSettingsUpdated(@NotNull IntegrationSettings settings) {
  }

  public void onSettingsRemoved(@NotNull IntegrationSettings settings) {
  }
}
