package com.almworks.structure.compat.webelements;

/**
 * Decides whether the plug-in's panel shows on the issue page (used by the J9 and J10 conditions).
 */
public interface StructureAvailableOnIssuePageChecker {
  /**
   * False keeps the panel off the issue page on both host versions.
   */
  boolean isStructureAvailableOnIssuePage();
}
