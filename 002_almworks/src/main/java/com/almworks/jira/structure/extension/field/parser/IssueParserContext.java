package com.almworks.jira.structure.extension.field.parser;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.Field;

/** A value parsed for an issue's field: the issue's project and issue type. */
public class IssueParserContext extends ParserContext {
  private final Issue myIssue;

  public IssueParserContext(Issue issue, AttributeSpec<?> attributeSpec, Field field, IssueFieldContext issueFieldContext) {
    super(attributeSpec, field, issueFieldContext);
    myIssue = issue;
  }

  @Override
  public Long getProjectId() {
    // Read from the issue on each call, so it follows the issue's project rather than one fixed
    // when the context was made.
    return myIssue.getProjectId();
  }

  @Override
  public IssueContext getIssueContext() {
    // A new context is built on each call from the issue's current project and issue type.
    return new IssueContextImpl(myIssue.getProjectObject(), myIssue.getIssueType());
  }
}
