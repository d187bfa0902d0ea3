/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public class RemoteIssueLinkBuilder {
    private Long myId;
    private Long myIssueId;
    private String myGlobalId;
    private String myTitle;
    private String mySummary;
    private String myUrl;
    private String myRelationship;
    private String myApplicationType;
    private String myApplicationName;

    public RemoteIssueLinkBuilder() {
    }

    public RemoteIssueLinkBuilder(RemoteIssueLink link) {
        myId = link.getId();
        myIssueId = link.getIssueId();
        myGlobalId = link.getGlobalId();
        myTitle = link.getTitle();
        mySummary = link.getSummary();
        myUrl = link.getUrl();
        myRelationship = link.getRelationship();
        myApplicationType = link.getApplicationType();
        myApplicationName = link.getApplicationName();
    }

    public RemoteIssueLinkBuilder id(Long id) { myId = id; return this; }
    public RemoteIssueLinkBuilder issueId(Long issueId) { myIssueId = issueId; return this; }
    public RemoteIssueLinkBuilder globalId(String globalId) { myGlobalId = globalId; return this; }
    public RemoteIssueLinkBuilder title(String title) { myTitle = title; return this; }
    public RemoteIssueLinkBuilder summary(String summary) { mySummary = summary; return this; }
    public RemoteIssueLinkBuilder url(String url) { myUrl = url; return this; }
    public RemoteIssueLinkBuilder relationship(String relationship) { myRelationship = relationship; return this; }
    public RemoteIssueLinkBuilder applicationType(String applicationType) { myApplicationType = applicationType; return this; }
    public RemoteIssueLinkBuilder applicationName(String applicationName) { myApplicationName = applicationName; return this; }

    public RemoteIssueLink build() {
        return new RemoteIssueLink(myId, myIssueId, myGlobalId, myTitle, mySummary, myUrl, myRelationship, myApplicationType, myApplicationName);
    }
}
