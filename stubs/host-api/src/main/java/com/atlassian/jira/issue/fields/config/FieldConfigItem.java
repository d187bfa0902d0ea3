/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.config;

/** One item of a field configuration (e.g. the options of a select field). */
public interface FieldConfigItem {
    String getObjectKey();

    Object getConfigurationObject(com.atlassian.jira.issue.Issue issue);
}
