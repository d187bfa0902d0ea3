/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

public interface JqlClauseBuilder {
    JqlClauseBuilder and();
    JqlQueryBuilder endWhere();
    com.atlassian.query.Query buildQuery();
    JqlClauseBuilder addClause(com.atlassian.query.clause.Clause clause);
    JqlClauseBuilder addStringCondition(String clauseName, com.atlassian.query.operator.Operator operator, String... clauseValues);
    JqlClauseBuilder addNumberCondition(String clauseName, com.atlassian.query.operator.Operator operator, java.util.Collection<Long> clauseValues);
}
