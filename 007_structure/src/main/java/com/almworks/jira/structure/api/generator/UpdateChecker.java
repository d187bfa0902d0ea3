package com.almworks.jira.structure.api.generator;

/**
 * Tells whether a generated forest is out of date for reasons other than item changes.
 */
public interface UpdateChecker {
  /**
   * Checked for a generated forest; true means it should be generated again.
   */
  boolean hasUpdate();
}
