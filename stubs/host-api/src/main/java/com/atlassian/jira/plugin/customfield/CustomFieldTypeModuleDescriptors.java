/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.customfield;


public interface CustomFieldTypeModuleDescriptors {
    /** The custom field type of the enabled module with the key, if any. */
    io.atlassian.fugue.Option<com.atlassian.jira.issue.customfields.CustomFieldType<?, ?>> getCustomFieldType(String completeModuleKey);
}
