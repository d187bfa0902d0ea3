package com.almworks.jira.structure.extension.field.parser;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

/**
 * What a value written to a field is parsed against: the attribute the value comes from, the field, and where the
 * value goes (the project and issue type that pick the field's options, components and versions).
 */
public abstract class ParserContext {
  private final AttributeSpec<?> myAttributeSpec;
  private final Field myField;
  private final IssueFieldContext myIssueFieldContext;

  protected ParserContext(AttributeSpec<?> attributeSpec, Field field, IssueFieldContext issueFieldContext) {
    myAttributeSpec = attributeSpec;
    myField = field;
    myIssueFieldContext = issueFieldContext;
  }

  public AttributeSpec<?> getAttributeSpec() {
    return myAttributeSpec;
  }

  public Field getField() {
    return myField;
  }

  /**
   * The field must not be null here.
   */
  public String getFieldName() {
    return myField.getName();
  }

  /** The field as a custom field, or null for a system field. */
  @Nullable
  public CustomField getCustomField() {
    return myField instanceof CustomField ? (CustomField) myField : null;
  }

  public TimeZone getTimeZone() {
    // The time zone comes from the issue field context, not from the project or issue type.
    return myIssueFieldContext.getTimeZone();
  }

  /**
   * Null when there is no project to pick the field's options, components and versions by.
   */
  public abstract Long getProjectId();

  public abstract IssueContext getIssueContext();
}
