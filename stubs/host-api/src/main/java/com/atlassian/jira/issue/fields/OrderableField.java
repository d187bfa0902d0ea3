/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface OrderableField extends Field {

    default String getCreateHtml(com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem fieldLayoutItem, com.atlassian.jira.issue.customfields.OperationContext operationContext, webwork.action.Action action, com.atlassian.jira.issue.Issue issue, java.util.Map displayParameters) {
    return null;
    }

    /**
     * These three do nothing in this stub, whereas the host's fields fill the holder or issue.
     */
    default void populateDefaults(java.util.Map fieldValuesHolder, com.atlassian.jira.issue.Issue issue) {
    }

    default void populateFromIssue(java.util.Map fieldValuesHolder, com.atlassian.jira.issue.Issue issue) {
    }

    default void updateIssue(com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem fieldLayoutItem, com.atlassian.jira.issue.MutableIssue issue, java.util.Map fieldValueHolder) {
    }

    /** Whether the field is shown for the issue in the user interface; the host's fields are, unless they say otherwise. */
    default boolean isShown(com.atlassian.jira.issue.Issue issue) {
    return true;
    }
}
