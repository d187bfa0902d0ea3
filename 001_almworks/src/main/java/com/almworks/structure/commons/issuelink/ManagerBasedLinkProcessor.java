/*
 * Performs every link read and change at once through Jira's IssueLinkManager, acting as the user
 * passed to begin. Each transaction reports successes and failures through the record methods it
 * inherits. Whether a change succeeded is decided by reading the link back afterwards, not by
 * whether the manager call threw.
 */
package com.almworks.structure.commons.issuelink;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerBasedLinkProcessor implements BulkLinkProcessor {
  private static final Logger logger = LoggerFactory.getLogger(ManagerBasedLinkProcessor.class);

  private final IssueLinkManager myLinkManager;

  public ManagerBasedLinkProcessor(IssueLinkManager linkManager) {
    myLinkManager = linkManager;
  }

  @Override
  public BulkLinkProcessor.BulkLinkTransaction begin(final ApplicationUser user) {
    return new Transaction(user);
  }

  private class Transaction extends AbstractLinkTransaction {
    private final ApplicationUser myUser;

    public Transaction(ApplicationUser user) {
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
      final IssueLink r = link.getLink();
      // Only a bean that wraps a stored IssueLink can be removed here; any other bean fails fast
      // instead of being recorded as a failure.
      if (r == null) throw new IllegalStateException();
      removeLink(r);
    }

    @Override
    public void removeLink(IssueLink link) {
      // A link missing its id, type, source or destination is recorded as an "invalid" failure,
      // and the manager is never called.
      if (!isValid(link)) {
        recordRemoveLinkFailed(link, "invalid", null);
        return;
      }

      Exception error = null;
      try {
        myLinkManager.removeIssueLink(link, myUser);
      } catch (Exception e) {
        logger.warn(this + ": exception when removing link " + link, e);
        error = e;
      }

      // The result comes from looking the link up again by id. A call that threw but still removed
      // the link counts as success. A call that returned normally but left the link in place is
      // recorded as "linkStillExists" with a null error.
      if (myLinkManager.getIssueLink(link.getId()) == null) {
        recordRemoveLink(link);
      } else {
        recordRemoveLinkFailed(link, "linkStillExists", error);
      }
    }

    private boolean isValid(IssueLink link) {
      // all of id, type, source and destination must be set before removal
      return link.getId() != null && link.getLinkTypeId() != null && link.getSourceId() != null && link.getDestinationId() != null;
    }

    @Override
    public LinkBean createLink(long type, long source, long destination) {
      CreateException createException = null;

      try {
        // The fourth argument, the link sequence in IssueLinkManager's signature, is left null.
        myLinkManager.createIssueLink(source, destination, type, null, myUser);
      } catch (CreateException e) {
        logger.warn(this + ": exception when creating link " + source + "=>" + destination, e);
        createException = e;
      }

      // The link is looked up again by type, source and destination, so a link that already
      // existed is recorded and returned as created. The caught CreateException is only attached
      // to the failure record when no link is found.
      LinkBean bean = LinkBean.fromLink(myLinkManager.getIssueLink(source, destination, type));
      if (bean != null) {
        recordCreateLink(bean);
      } else {
        recordCreateLinkFailed(type, source, destination, createException);
      }
      return bean;
    }

    @Override
    public List<LinkBean> getLinks(long type) {
      return LinkBean.LINK_BEAN.arrayList(myLinkManager.getIssueLinks(type), false);
    }
  }
}
