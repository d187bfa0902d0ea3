/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query;

public class QueryImpl implements Query {
    private final com.atlassian.query.clause.Clause myWhere;
    public QueryImpl() { this(null); }
    public QueryImpl(com.atlassian.query.clause.Clause where) { myWhere = where; }
    public com.atlassian.query.clause.Clause getWhereClause() { return myWhere; }
    public com.atlassian.query.order.OrderBy getOrderByClause() { return java.util.Collections::emptyList; }
}
