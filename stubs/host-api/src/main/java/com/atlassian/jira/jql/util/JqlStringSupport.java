/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.util;

public interface JqlStringSupport {
    String generateJqlString(com.atlassian.query.clause.Clause clause);
    String generateJqlString(com.atlassian.query.Query query);
}
