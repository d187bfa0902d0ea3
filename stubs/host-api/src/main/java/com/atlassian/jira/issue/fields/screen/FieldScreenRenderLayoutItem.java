/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

/** A field of a screen as rendered for an issue. */
public interface FieldScreenRenderLayoutItem {
    OrderableField getOrderableField();
    FieldLayoutItem getFieldLayoutItem();
    boolean isShow(Issue issue);
    boolean isRequired();

    String getCreateHtml(webwork.action.Action action, com.atlassian.jira.issue.customfields.OperationContext operationContext, Issue issue, java.util.Map<String, Object> displayParams);

    String getEditHtml(webwork.action.Action action, com.atlassian.jira.issue.customfields.OperationContext operationContext, Issue issue, java.util.Map<String, Object> displayParams);

    void populateFromIssue(java.util.Map fieldValuesHolder, Issue issue);
}
