/*
 * Declares one accessor that returns a row id as a long.
 */
package com.almworks.jira.structure.forest.gfs;

public interface AutomationDriver {
  long getRowId();
}
