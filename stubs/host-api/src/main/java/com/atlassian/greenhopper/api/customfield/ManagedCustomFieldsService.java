/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.api.customfield;

public interface ManagedCustomFieldsService {
    com.atlassian.jira.bc.ServiceOutcome<com.atlassian.jira.issue.fields.CustomField> getEpicNameCustomField();
    com.atlassian.jira.bc.ServiceOutcome<com.atlassian.jira.issue.fields.CustomField> getEpicLinkCustomField();
    com.atlassian.jira.bc.ServiceOutcome<com.atlassian.jira.issue.fields.CustomField> getSprintCustomField();
}
