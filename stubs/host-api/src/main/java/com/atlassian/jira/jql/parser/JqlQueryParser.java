/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.parser;

public interface JqlQueryParser {
    com.atlassian.query.Query parseQuery(String jqlQuery) throws JqlParseException;
}
