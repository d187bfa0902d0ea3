/* Stand-in for the issue-tracker host (no registry serves it): its remote issue links, in memory. */
package launcher.jira;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkCreateEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkDeleteEvent;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Collection;

/**
 * Links from issues to objects of other applications. A link needs an issue and a URL; an issue has at most one
 * link with a global id. Creating and removing a link fire the host's remote issue link events.
 */
public class HostRemoteIssueLinks implements RemoteIssueLinkManager {
    private final EventPublisher myEvents;
    private final Map<Long, RemoteIssueLink> myLinks = new LinkedHashMap<>();
    private long myNextId = 10000;

    public HostRemoteIssueLinks(EventPublisher events) {
        myEvents = events;
    }

    @Override
    public synchronized RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId) {
        return myLinks.get(remoteIssueLinkId);
    }

    @Override
    public synchronized List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue) {
        List<RemoteIssueLink> links = new ArrayList<>();
        for (RemoteIssueLink link : myLinks.values()) {
            if (link.getIssueId().equals(issue.getId())) links.add(link);
        }
        return links;
    }

    @Override
    public synchronized List<RemoteIssueLink> findRemoteIssueLinksByGlobalIds(java.util.Collection<String> globalIds) {
        List<RemoteIssueLink> links = new ArrayList<>();
        for (RemoteIssueLink link : myLinks.values()) {
            if (globalIds.contains(link.getGlobalId())) links.add(link);
        }
        return links;
    }

    @Override
    public RemoteIssueLink createRemoteIssueLink(RemoteIssueLink link, ApplicationUser user) throws CreateException {
        RemoteIssueLink created;
        synchronized (this) {
            if (link.getIssueId() == null || link.getUrl() == null || link.getUrl().isEmpty())
                throw new CreateException("A remote issue link needs an issue and a URL");
            for (RemoteIssueLink existing : myLinks.values()) {
                if (existing.getIssueId().equals(link.getIssueId()) && link.getGlobalId() != null
                    && link.getGlobalId().equals(existing.getGlobalId()))
                    throw new CreateException("The issue already has a link with global id " + link.getGlobalId());
            }
            created = new RemoteIssueLinkBuilder(link).id(myNextId++).build();
            myLinks.put(created.getId(), created);
        }
        myEvents.publish(new RemoteIssueLinkCreateEvent(created.getId(), created.getGlobalId()));
        return created;
    }

    @Override
    public void removeRemoteIssueLinkByGlobalId(Issue issue, String globalId, ApplicationUser user) {
        RemoteIssueLink removed = null;
        synchronized (this) {
            for (RemoteIssueLink link : myLinks.values()) {
                if (link.getIssueId().equals(issue.getId()) && Objects.equals(globalId, link.getGlobalId())) removed = link;
            }
            if (removed != null) myLinks.remove(removed.getId());
        }
        if (removed != null) myEvents.publish(new RemoteIssueLinkDeleteEvent(removed.getId(), removed.getGlobalId()));
    }
}
