/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.builder;

/** The operator part of a JQL condition on one clause name. */
public interface ConditionBuilder {
    JqlClauseBuilder eq(String value);
    JqlClauseBuilder notEq(String value);
    JqlClauseBuilder in(String... values);
    JqlClauseBuilder isNotEmpty();
    JqlClauseBuilder isEmpty();
}
