/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

public interface JqlQueryBuilder {
    static JqlQueryBuilder newBuilder() { throw new UnsupportedOperationException("host stand-in"); }
    static JqlQueryBuilder newBuilder(com.atlassian.query.Query copy) { throw new UnsupportedOperationException("host stand-in"); }
    JqlClauseBuilder where();
    com.atlassian.query.Query buildQuery();
}
