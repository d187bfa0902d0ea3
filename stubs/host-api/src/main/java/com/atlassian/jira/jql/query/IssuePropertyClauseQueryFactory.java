/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.query;

public class IssuePropertyClauseQueryFactory {
    /** The index field of an issue property clause: its keys and object references joined as the host indexes them. */
    public static String getLuceneFieldName(com.atlassian.query.clause.Property property) { return "ISSUEPROP_" + property.getAsPropertyString(); }
}
