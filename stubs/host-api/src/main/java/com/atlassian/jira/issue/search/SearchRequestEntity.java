/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

/** A saved filter as stored: id, name, owner and query text. */
public class SearchRequestEntity {
    private final Long myId;
    private final String myName;
    private final String myAuthor;
    private final String myRequest;

    public SearchRequestEntity(Long id, String name, String author, String request) {
        myId = id;
        myName = name;
        myAuthor = author;
        myRequest = request;
    }

    public Long getId() { return myId; }
    public String getName() { return myName; }
    public String getAuthor() { return myAuthor; }
    public String getRequest() { return myRequest; }
}
