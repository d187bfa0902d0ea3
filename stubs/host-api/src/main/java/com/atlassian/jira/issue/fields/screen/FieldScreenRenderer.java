/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.layout.field.FieldLayout;

public interface FieldScreenRenderer {
    FieldLayout getFieldLayout();

    java.util.List<FieldScreenRenderLayoutItem> getAllScreenRenderItems();

    FieldScreenRenderLayoutItem getFieldScreenRenderLayoutItem(com.atlassian.jira.issue.fields.OrderableField orderableField);
}
