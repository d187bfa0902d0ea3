package com.almworks.structure.pages.settings;

import org.jetbrains.annotations.NotNull;

/**
 * One configured Confluence integration: its own id, used in page item ids, and the application link it goes through.
 */
public class IntegrationSettings {
  /**
   * Whose credentials a request to Confluence carries: the add-on's own (system) or the current user's.
   */
  public enum AuthChannel {
    SYSTEM, USER
  }

  private final int myId;
  private final String myApplicationId;

  /**
   * No equals is defined, so settings from two loads of one integration are not equal; compare
   * ids.
   */
  public IntegrationSettings(int id, @NotNull String applicationId) {
    myId = id;
    myApplicationId = applicationId;
  }

  public int getId() {
    return myId;
  }

  @NotNull
  public String getApplicationId() {
    return myApplicationId;
  }

  @Override
  public String toString() {
    return "integration " + myId + " (" + myApplicationId + ")";
  }
}
