/*
 * Applies each link change at once through Jira's IssueLinkManager, acting as the user given to
 * begin. Each create or remove is followed by a fresh lookup of the link, and the audit entry and
 * change event depend on that lookup rather than on whether the call threw. Events gather in the
 * transaction and are sent to the event bridge only when commit is called, so changes made without
 * a commit stay stored but are never reported.
 */
package com.almworks.jira.structure.issuelink;

import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.issuelink.LinkBean.LINK_BEAN;

public class ManagerBasedLinkProcessor implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(ManagerBasedLinkProcessor.class);

  private final IssueLinkManager myLinkManager;
  private final IssueEventBridge myEventBridge;

  public ManagerBasedLinkProcessor(IssueLinkManager linkManager, IssueEventBridge eventBridge) {
    myLinkManager = linkManager;
    myEventBridge = eventBridge;
  }

  public BulkLinkTransaction begin(ApplicationUser asUser) {
    return new Transaction(asUser);
  }

  private class Transaction extends AbstractLinkTransaction {
    private final ApplicationUser myUser;

    public Transaction(ApplicationUser asUser) {
      myUser = asUser;
    }

    public List<LinkBean> getInwardLinks(long issueId) {
      return LINK_BEAN.arrayList(myLinkManager.getInwardLinks(issueId), false);
    }

    public List<LinkBean> getOutwardLinks(long issueId) {
      return LINK_BEAN.arrayList(myLinkManager.getOutwardLinks(issueId), false);
    }

    public LinkBean getLink(long typeId, long source, long dest) {
      IssueLink issueLink = myLinkManager.getIssueLink(source, dest, typeId);
      return LinkBean.fromLink(issueLink);
    }

    /**
     * Only beans carrying an IssueLink can be removed here, such as those from fromLink; a bean
     * built from raw ids throws IllegalStateException.
     */
    public void removeLink(LinkBean bean) {
      IssueLink link = bean.getLink();
      if (link == null)
        throw new IllegalStateException();
      removeLink(link);
    }

    public void removeLink(IssueLink issueLink) {
      // A link missing any of its id, type, source or destination is not passed to the manager and
      // is recorded with status "invalid".
      if (!isValid(issueLink)) {
        recordRemoveLinkFailed(issueLink, "invalid", null);
        return;
      }
      Exception exception = null;
      try {
        myLinkManager.removeIssueLink(issueLink, myUser);
      } catch (Exception e) {
        logger.warn(this + ": exception when removing link " + issueLink, e);
        exception = e;
      }
      // Success is judged by looking the link up again by id: if it is gone it counts as removed
      // even when an exception was caught, and if it remains the caught exception, possibly null,
      // goes into the failure entry.
      IssueLink linkAfter = myLinkManager.getIssueLink(issueLink.getId());
      if (linkAfter == null) {
        recordRemoveLink(issueLink);
        recordEvent(JiraChangeType.LINK_DELETED, issueLink.getLinkTypeId(), issueLink.getSourceId(), issueLink.getDestinationId());
      } else {
        recordRemoveLinkFailed(issueLink, "linkStillExists", exception);
      }
    }

    private boolean isValid(IssueLink issueLink) {
      return issueLink.getId() != null &&
          issueLink.getLinkTypeId() != null && issueLink.getSourceId() != null && issueLink.getDestinationId() != null;
    }

    public LinkBean createLink(long typeId, long source, long destination) {
      CreateException exception = null;
      try {
        // Only CreateException is caught; any other runtime exception propagates to the caller
        // with no audit entry.
        myLinkManager.createIssueLink(source, destination, typeId, null, myUser);
      } catch (CreateException e) {
        logger.warn(this + ": exception when creating link " + source + "=>" + destination, e);
        exception = e;
      }
      // Success is judged by a lookup on source, destination and type, so a link that already
      // existed before this call is also recorded as created.
      IssueLink issueLink = myLinkManager.getIssueLink(source, destination, typeId);
      LinkBean bean = LinkBean.fromLink(issueLink);
      if (bean != null) {
        recordCreateLink(bean);
        recordEvent(JiraChangeType.LINK_CREATED, typeId, source, destination);
      } else {
        recordCreateLinkFailed(typeId, source, destination, exception);
      }
      return bean;
    }

    public List<LinkBean> getLinks(long typeId) {
      return LINK_BEAN.arrayList(myLinkManager.getIssueLinks(typeId), false);
    }

    /**
     * Changes are already stored, so commit only sends the queued events, logging rather than
     * throwing on failure; a second call resends the same events.
     */
    public void commit() {
      try {
        reportChanges(myEventBridge);
      } catch (Exception e) {
        logger.error(this + " failed to send notification", e);
      }
    }
  }
}
