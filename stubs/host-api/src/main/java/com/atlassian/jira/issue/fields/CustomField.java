/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public interface CustomField extends Field {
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
}
