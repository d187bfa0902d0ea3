/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

public interface ConditionBuilder {
    JqlClauseBuilder eq(String value);
    JqlClauseBuilder eq(Long value);
    JqlClauseBuilder in(String... values);
    JqlClauseBuilder notEq(String value);
    JqlClauseBuilder isNotEmpty();
    JqlClauseBuilder isEmpty();

    JqlClauseBuilder notIn(Long... values);

    JqlClauseBuilder in(Long... values);

    JqlClauseBuilder inNumbers(java.util.Collection<Long> values);
}
