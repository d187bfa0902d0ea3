/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
  private final Set<String> myErrors = new LinkedHashSet<>();
  private final Set<String> myWarnings = new LinkedHashSet<>();

  public void addErrorMessage(String message) {
    myErrors.add(message);
  }

  public void addWarningMessage(String message) {
    myWarnings.add(message);
  }

  public Set<String> getErrorMessages() {
    return myErrors;
  }

  public Set<String> getWarningMessages() {
    return myWarnings;
  }

  public boolean hasAnyErrors() {
    return !myErrors.isEmpty();
  }

  public boolean hasAnyWarnings() {
    return !myWarnings.isEmpty();
  }

  public void addMessageSet(MessageSet messageSet) {
    myErrors.addAll(messageSet.getErrorMessages());
    myWarnings.addAll(messageSet.getWarningMessages());
  }
}
