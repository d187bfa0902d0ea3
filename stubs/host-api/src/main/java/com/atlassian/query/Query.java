/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.query;

public interface Query {
    com.atlassian.query.clause.Clause getWhereClause();
    com.atlassian.query.order.OrderBy getOrderByClause();

    default String getQueryString() {
    return null;
    }
}
