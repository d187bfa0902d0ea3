package com.almworks.structure.compat.webelements;

/**
 * Decides whether the plug-in is available to the current user (used by the J9 and J10 conditions).
 */
public interface StructureAvailableToUserChecker {
  /**
   * The answer is for the current user, so it can differ between requests.
   */
  boolean isStructureAvailableToCurrentUser();
}
