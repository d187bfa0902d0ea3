/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.config;

public interface FieldConfig {

    default Long getId() {
    return null;
    }

    default String getName() {
    return null;
    }

    default String getFieldId() {
    return null;
    }

    default java.util.List<FieldConfigItem> getConfigItems() {
    return java.util.Collections.emptyList();
    }
}
