/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface FieldConfigSchemeManager {
    FieldConfig getRelevantConfig(IssueContext issueContext, ConfigurableField field);

    com.atlassian.jira.issue.fields.config.FieldConfigScheme getConfigSchemeForFieldConfig(FieldConfig fieldConfig);
}
