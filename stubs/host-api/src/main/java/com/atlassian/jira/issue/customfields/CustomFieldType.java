/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {
  String getKey();

    /** The type's name, as its module descriptor gives it (its key without one). */
    default String getName() {
    return getDescriptor() == null ? getKey() : getDescriptor().getName();
    }
  T getValueFromIssue(com.atlassian.jira.issue.fields.CustomField field, com.atlassian.jira.issue.Issue issue);
    void updateValue(com.atlassian.jira.issue.fields.CustomField field, com.atlassian.jira.issue.Issue issue, T value);

    default com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor getDescriptor() {
    return null;
    }

    /**
     * Gives null unless overridden; in Jira each field type parses the text itself.
     */
    default S getSingularObjectFromString(String string) {
    return null;
    }

    default String getStringFromSingularObject(S singularObject) {
    return singularObject == null ? null : singularObject.toString();
    }

    default T getValueFromCustomFieldParams(com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl parameters) {
    return null;
    }

    default java.util.Map<String, Object> getVelocityParameters(com.atlassian.jira.issue.Issue issue, com.atlassian.jira.issue.fields.CustomField field, com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem fieldLayoutItem) {
    return new java.util.HashMap<>();
    }
}
