/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.context.IssueContext;

public interface DefaultValueOperations<V> {
    V getDefaultValue(IssueContext issueContext);
    /** The default value in a field configuration; this host keeps no field defaults. */
    default V getDefaultValue(com.atlassian.jira.issue.fields.config.FieldConfig fieldConfig) {
        return null;
    }
}
