/*
 * Contract for running structure validation and reporting a build number.
 */
package com.almworks.jira.structure.upgrade;

public interface StructureValidationManager {
  void validate();

  int getBuildNumber();
}
