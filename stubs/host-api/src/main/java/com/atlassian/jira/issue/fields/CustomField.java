/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public interface CustomField extends OrderableField {
  CustomFieldType getCustomFieldType();
  boolean isAllProjects();
  /** The projects that the field is configured for, as entity values with an "id". */
  List<GenericValue> getAssociatedProjects();
    Long getIdAsLong();
    com.atlassian.jira.issue.fields.rest.json.JsonType getJsonSchema();
    Object getValue(com.atlassian.jira.issue.Issue issue);
    String getId();
    String getName();
    /** Whether the field is in use (has a configuration). */
    boolean isEnabled();
    /** Whether the field's values can be edited. */
    boolean isEditable();
    /** The field's description (the seed's fields have none). */
    default String getDescription() {
    return null;
    }

    /**
     * Most defaults below give a fixed null, false or 0 here. The host's custom fields work these
     * out from their configuration schemes and values.
     */
    default int compare(com.atlassian.jira.issue.Issue issue1, com.atlassian.jira.issue.Issue issue2) {
    return 0;
    }

    default List<com.atlassian.jira.issue.issuetype.IssueType> getAssociatedIssueTypes() {
    return null;
    }

    default List<com.atlassian.jira.project.Project> getAssociatedProjectObjects() {
    return null;
    }

    default List<com.atlassian.jira.issue.fields.config.FieldConfigScheme> getConfigurationSchemes() {
    return null;
    }

    default com.atlassian.jira.issue.customfields.CustomFieldSearcher getCustomFieldSearcher() {
    return null;
    }

    default DefaultValueOperations getDefaultValueOperations() {
    return null;
    }

    default String getFieldName() {
    return getName();
    }

    default String getUntranslatedName() {
    return getName();
    }

    default com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation getJsonFromIssue(com.atlassian.jira.issue.Issue issue, boolean renderedVersionRequested, com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem fieldLayoutItem) {
    return null;
    }

    default com.atlassian.jira.issue.fields.config.FieldConfig getRelevantConfig(com.atlassian.jira.issue.context.IssueContext issueContext) {
    return null;
    }

    default boolean isAllIssueTypes() {
    return false;
    }

    default boolean isGlobal() {
    return false;
    }

    default boolean isInScope(com.atlassian.jira.project.Project project, List<String> issueTypeIds) {
    return false;
    }

    default boolean isInScope(long projectId, String issueTypeId) {
    return false;
    }

    default boolean isInScopeForSearch(com.atlassian.jira.project.Project project, List<String> issueTypeIds) {
    return false;
    }
}
