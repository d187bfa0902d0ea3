/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public interface IssueManager {
  MutableIssue getIssueObject(Long id);
    org.ofbiz.core.entity.GenericValue getIssue(Long id);
    Issue updateIssue(com.atlassian.jira.user.ApplicationUser user, MutableIssue issue, UpdateIssueRequest updateIssueRequest);
}
