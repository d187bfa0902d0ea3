/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

public interface JqlQueryBuilder {
    static JqlQueryBuilder newBuilder() { return new QueryBuilder(null); }
    static JqlQueryBuilder newBuilder(com.atlassian.query.Query copy) { return new QueryBuilder(copy); }
    JqlClauseBuilder where();
    com.atlassian.query.Query buildQuery();
    static JqlClauseBuilder newClauseBuilder() { return new QueryBuilder(null); }
    JqlOrderByBuilder orderBy();
}
