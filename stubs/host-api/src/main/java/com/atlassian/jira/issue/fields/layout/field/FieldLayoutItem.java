/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
    com.atlassian.jira.issue.fields.OrderableField getOrderableField();
    boolean isRequired();

    default String getRendererType() {
    return null;
    }

    /**
     * Always false in this stub, unlike the host.
     */
    default boolean isHidden() {
    return false;
    }
}
