/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
  void addError(String field, String message);

  void addErrorMessage(String message);

  void addErrorCollection(ErrorCollection errors);

  boolean hasAnyErrors();

  Map<String, String> getErrors();

  Collection<String> getErrorMessages();
}
