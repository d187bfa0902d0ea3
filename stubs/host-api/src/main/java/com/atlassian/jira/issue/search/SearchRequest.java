/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

public class SearchRequest {
    private final com.atlassian.query.Query myQuery;
    public SearchRequest() { this(null); }
    public SearchRequest(com.atlassian.query.Query query) { myQuery = query; }
    public com.atlassian.query.Query getQuery() { return myQuery; }
    private String myName;
    public String getName() { return myName; }
    public void setName(String name) { myName = name; }

    private Long myId;

    public Long getId() { return myId; }

    public void setId(Long id) { myId = id; }
}
