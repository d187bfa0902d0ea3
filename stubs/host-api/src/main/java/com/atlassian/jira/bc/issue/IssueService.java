/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue;

public interface IssueService {
    UpdateValidationResult validateUpdate(com.atlassian.jira.user.ApplicationUser user, Long issueId, com.atlassian.jira.issue.IssueInputParameters issueInputParameters);
    IssueResult update(com.atlassian.jira.user.ApplicationUser user, UpdateValidationResult updateValidationResult);
    IssueResult update(com.atlassian.jira.user.ApplicationUser user, UpdateValidationResult updateValidationResult, com.atlassian.jira.event.type.EventDispatchOption eventDispatchOption, boolean sendMail);
    com.atlassian.jira.issue.IssueInputParameters newIssueInputParameters();
    com.atlassian.jira.issue.IssueInputParameters newIssueInputParameters(java.util.Map<String, String[]> actionParameters);
    interface UpdateValidationResult extends com.atlassian.jira.bc.ServiceResult {
        com.atlassian.jira.issue.MutableIssue getIssue();
        /** The validated field values, by field id. */
        java.util.Map<String, Object> getFieldValuesHolder();
    }
    interface IssueResult extends com.atlassian.jira.bc.ServiceResult {
        com.atlassian.jira.issue.MutableIssue getIssue();
    }
}
