/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface IssueConstant {
  String getId();
  String getName();
  String getNameTranslation();
  /** Address of the constant's icon. */
  String getIconUrl();
    Long getSequence();
}
