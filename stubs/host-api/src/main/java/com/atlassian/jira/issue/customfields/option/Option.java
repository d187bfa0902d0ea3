/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields.option;

public interface Option {
  Long getOptionId();
  String getValue();
  Long getSequence();
}
