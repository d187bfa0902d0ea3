package com.almworks.jira.structure.extension.field.parser;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

/** A value parsed for a generic item's field: the project and issue type its fields are configured by. */
public class GenericItemParserContext extends ParserContext {
  private final Project myProject;
  private final IssueType myIssueType;

  public GenericItemParserContext(Project project, IssueType issueType, AttributeSpec<?> attributeSpec, Field field,
    IssueFieldContext issueFieldContext)
  {
    super(attributeSpec, field, issueFieldContext);
    myProject = project;
    myIssueType = issueType;
  }

  @Override
  public Long getProjectId() {
    // A generic item may have no project; the id is then null.
    return myProject == null ? null : myProject.getId();
  }

  @Override
  public IssueContext getIssueContext() {
    // A new context is built on each call from the project and issue type given at construction.
    return new IssueContextImpl(myProject, myIssueType);
  }
}
