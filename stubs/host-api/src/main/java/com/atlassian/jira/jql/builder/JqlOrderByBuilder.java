/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.order.SortOrder;

public interface JqlOrderByBuilder {
    JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort);
    com.atlassian.query.Query buildQuery();
}
