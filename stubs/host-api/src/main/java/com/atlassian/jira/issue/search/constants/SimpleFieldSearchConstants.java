/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.constants;

public class SimpleFieldSearchConstants {
    private final com.atlassian.jira.issue.search.ClauseNames myClauseNames;
    public SimpleFieldSearchConstants(String jqlClauseName) { myClauseNames = new com.atlassian.jira.issue.search.ClauseNames(jqlClauseName); }
    public com.atlassian.jira.issue.search.ClauseNames getJqlClauseNames() { return myClauseNames; }
}
