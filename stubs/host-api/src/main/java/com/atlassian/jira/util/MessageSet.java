/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public interface MessageSet {
  void addErrorMessage(String message);

  void addWarningMessage(String message);

  java.util.Set<String> getErrorMessages();

  java.util.Set<String> getWarningMessages();

  boolean hasAnyErrors();

  boolean hasAnyWarnings();

  void addMessageSet(MessageSet messageSet);
}
