/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

/** A link from an issue to an object in another application. */
public class RemoteIssueLink {
    public static final String APPLICATION_TYPE_CONFLUENCE = "com.atlassian.confluence";

    private final Long myId;
    private final Long myIssueId;
    private final String myGlobalId;
    private final String myTitle;
    private final String mySummary;
    private final String myUrl;
    private final String myRelationship;
    private final String myApplicationType;
    private final String myApplicationName;

    public RemoteIssueLink(Long id, Long issueId, String globalId, String title, String summary, String url,
        String relationship, String applicationType, String applicationName)
    {
        myId = id;
        myIssueId = issueId;
        myGlobalId = globalId;
        myTitle = title;
        mySummary = summary;
        myUrl = url;
        myRelationship = relationship;
        myApplicationType = applicationType;
        myApplicationName = applicationName;
    }

    public Long getId() { return myId; }
    public Long getIssueId() { return myIssueId; }
    public String getGlobalId() { return myGlobalId; }
    public String getTitle() { return myTitle; }
    public String getSummary() { return mySummary; }
    public String getUrl() { return myUrl; }
    public String getRelationship() { return myRelationship; }
    public String getApplicationType() { return myApplicationType; }
    public String getApplicationName() { return myApplicationName; }

    public RemoteIssueLink(Long id, Long issueId, String globalId, String title, String url, String relationship,
        String applicationType, String applicationName)
    {
        this(id, issueId, globalId, title, null, url, relationship, applicationType, applicationName);
    }
}
