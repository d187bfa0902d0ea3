/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

import java.util.Collection;

/** Issues were archived. */
public class IssuesArchivedEvent {
    private final Collection<Long> myIssueIds;

    public IssuesArchivedEvent(Collection<Long> issueIds) {
        myIssueIds = issueIds;
    }

    public Collection<Long> getIssueIds() { return myIssueIds; }
}
