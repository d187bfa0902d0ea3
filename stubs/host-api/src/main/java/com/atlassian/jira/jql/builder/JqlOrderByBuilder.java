/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.order.SortOrder;

public interface JqlOrderByBuilder {
    JqlOrderByBuilder setSorts(java.util.Collection<com.atlassian.query.order.SearchSort> sorts);
    JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort);
    /** By the date the searcher last viewed each issue. */
    JqlOrderByBuilder lastViewedDate(SortOrder order);
    com.atlassian.query.Query buildQuery();
}
