/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.constants;

public class SimpleFieldSearchConstants {
    private final String myFieldId;
    private final String myUrlParameter;
    private final com.atlassian.jira.issue.search.ClauseNames myClauseNames;
    public SimpleFieldSearchConstants(String jqlClauseName) { this(jqlClauseName, jqlClauseName); }
    /**
     * The clause names are the field id here; Jira names clauses apart from field ids.
     */
    public SimpleFieldSearchConstants(String fieldId, String urlParameter) { myFieldId = fieldId; myUrlParameter = urlParameter; myClauseNames = new com.atlassian.jira.issue.search.ClauseNames(fieldId); }
    public String getFieldId() { return myFieldId; }
    public String getUrlParameter() { return myUrlParameter; }
    public com.atlassian.jira.issue.search.ClauseNames getJqlClauseNames() { return myClauseNames; }
}
