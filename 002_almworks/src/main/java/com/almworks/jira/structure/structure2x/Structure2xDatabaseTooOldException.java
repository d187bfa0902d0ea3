package com.almworks.jira.structure.structure2x;

/** The 2.x database predates schema 2.8 (no {@code structureViews_v2} table): it is not backed up. */
public class Structure2xDatabaseTooOldException extends Structure2xDatabaseException {
  /**
   * This is a separate subclass so callers can catch the too-old case apart from other database
   * failures.
   */
  public Structure2xDatabaseTooOldException() {
    super("the Structure 2.x database is older than version 2.8");
  }
}
