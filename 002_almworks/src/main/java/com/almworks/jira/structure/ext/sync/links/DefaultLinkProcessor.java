/*
 * Applies link changes as one user through Jira's IssueLinkManager, holding undo commands and
 * change events until commit. begin returns a Transaction bound to that user. Reads go straight to
 * the manager and come back as LinkBean lists. removeLink and createLink check afterwards whether
 * the change took effect, and only then add an undo string and a pending LinkChangeEvent. commit
 * sends the pending events through the IssueEventBridge, and nothing in this class reports them
 * earlier.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedDeclaration")
public class DefaultLinkProcessor implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(DefaultLinkProcessor.class);
  private final IssueLinkManager myLinkManager;
  private final IssueEventBridge myEventBridge;

  public DefaultLinkProcessor(IssueLinkManager linkManager, IssueEventBridge eventBridge) {
    myLinkManager = linkManager;
    myEventBridge = eventBridge;
  }

  @Override
  public BulkLinkTransaction begin(User user) {
    return new Transaction(user);
  }

  private class Transaction extends AbstractLinkTransaction {
    private final User myUser;

    public Transaction(User user) {
      myUser = user;
    }

    @Override
    public List<LinkBean> getInwardLinks(long destination) {
      return LinkBean.LINK_BEAN.arrayList(myLinkManager.getInwardLinks(destination), false);
    }

    @Override
    public List<LinkBean> getOutwardLinks(long source) {
      return LinkBean.LINK_BEAN.arrayList(myLinkManager.getOutwardLinks(source), false);
    }

    @Override
    public LinkBean getLink(long type, long source, long destination) {
      return LinkBean.fromLink(myLinkManager.getIssueLink(source, destination, type));
    }

    @Override
    public void removeLink(LinkBean link) {
      // Only a bean wrapping an IssueLink can be removed; without one it throws
      // IllegalStateException before any call to the manager.
      IssueLink r = link.getLink();
      if (r == null) {
        throw new IllegalStateException();
      }
      try {
        myLinkManager.removeIssueLink(r, myUser);
      } catch(RemoveException e) {
        logger.warn(this + ": exception when removing link " + link, e);
      }
      // A failed removal is only logged. This lookup by id decides the outcome, so a link still
      // present afterwards leaves neither an undo entry nor an event.
      if(myLinkManager.getIssueLink(link.getId()) == null) {
        recordUndoRemoveLink(r);
        recordEvent(JiraChangeType.LINK_DELETED, link.getType(), link.getSource(), link.getDestination());
      }
    }

    @Override
    public LinkBean createLink(long type, long source, long destination) {
      IssueLink existing = myLinkManager.getIssueLink(source, destination, type);
      if(existing != null) {
        return LinkBean.fromLink(existing);
      }
      try {
        // A CreateException is logged rather than thrown; the re-read below decides whether
        // anything is recorded.
        myLinkManager.createIssueLink(source, destination, type, null, myUser);
      } catch(CreateException e) {
        logger.warn(this + ": exception when creating link " + source + "=>" + destination, e);
      }

      // Re-reads the link so the bean carries its stored id; a link that already existed is
      // returned above without an undo entry or event.
      LinkBean bean = LinkBean.fromLink(myLinkManager.getIssueLink(source, destination, type));
      // When no bean comes back, nothing is recorded and the caller receives null.
      if(bean != null) {
        recordUndoCreateLink(bean);
        recordEvent(JiraChangeType.LINK_CREATED, type, source, destination);
      }
      return bean;
    }

    @Override
    public List<LinkBean> getLinks(long type) {
      return LinkBean.LINK_BEAN.arrayList(myLinkManager.getIssueLinks(type), false);
    }

    @Override
    public void commit() {
      // An Exception from the event bridge is logged, not thrown, so a failed notification does
      // not fail the commit; events reported before the failure stay reported.
      try {
        reportChanges(myEventBridge);
      } catch(Exception e) {
        logger.error(this + " failed to send notification", e);
      }
    }
  }
}
