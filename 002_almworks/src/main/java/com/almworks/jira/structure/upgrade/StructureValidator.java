/*
 * One validation step, identified by key, ordered by build number.
 */
package com.almworks.jira.structure.upgrade;

public interface StructureValidator {
  String getKey();

  int getBuildNumber();

  boolean isRunOnce();

  boolean validate() throws Exception;
}
