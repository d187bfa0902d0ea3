/*
 * Turns the link changes computed by a sync into issue link edits, made in one bulk transaction,
 * and returns the undo data from that transaction. applyLinks stores its inputs in fields and
 * first cancels any removal whose link would be re-created with the same child and parent. It then
 * queues the remaining removals and creations. It skips any link where the user cannot access an
 * end issue or lacks link permission on it. The fields are overwritten on every call.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class LinkApplier {
  private final StructurePluginHelper myHelper;
  private final BulkLinkProcessor myLinkProcessor;
  private final IssueManager myIssueManager;
  private final SyncLogger myLog;

  private LinksSyncParams myParams;
  private Collection<LinkBean> myRemovedLinks;
  /**
   * The map's key is the child issue id and its value is the parent issue id.
   */
  private Map<Long, Long> myAddedLinks;

  public LinkApplier(StructurePluginHelper helper, BulkLinkProcessor linkProcessor, IssueManager issueManager, SyncLogger log) {
    myHelper = helper;
    myLinkProcessor = linkProcessor;
    myIssueManager = issueManager;
    myLog = log;
  }

  public @NotNull List<String> applyLinks(
    LinksSyncParams params, Collection<LinkBean> removedLinks, Map<Long, Long> addedLinks)
  {
    myAddedLinks = addedLinks;
    myParams = params;
    myRemovedLinks = removedLinks;
    resurrectReAddedLinks();
    return applyChanges();
  }

  /**
   * Removal and re-creation of the same pair would cancel out, so both entries are dropped. The
   * caller's collections are changed in place. Example: with inward direction, removed link 10->20
   * has child 10 and parent 20; if the added map holds 10 -> 20, both entries are removed and the
   * link is left untouched.
   */
  private void resurrectReAddedLinks() {
    if (myRemovedLinks == null || myRemovedLinks.isEmpty() || myAddedLinks == null || myAddedLinks.isEmpty())
      return;

    boolean inward = myParams.isChildDirectionInward();
    for (Iterator<LinkBean> it = myRemovedLinks.iterator(); it.hasNext();) {
      LinkBean link = it.next();
      long parent = inward ? link.getDestination() : link.getSource();
      long child = inward ? link.getSource() : link.getDestination();
      if (child <= 0 || parent <= 0)
        continue;
      if (parent == Util.nnl(myAddedLinks.get(child))) {
        it.remove();
        myAddedLinks.remove(child);
      }
    }
  }

  /**
   * When there is nothing to change, an empty list is returned and no transaction is opened.
   */
  private @NotNull List<String> applyChanges() {
    if ((myRemovedLinks == null || myRemovedLinks.isEmpty()) && (myAddedLinks == null || myAddedLinks.isEmpty()))
      return Collections.emptyList();

    User user = myHelper.getUser();
    BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(user);
    if (myRemovedLinks != null) {
      for (LinkBean link : myRemovedLinks) {
        if (canLink(user, link.getSource(), link.getDestination(), "remove link"))
          tx.removeLink(link);
      }
    }
    if (myAddedLinks != null && !myAddedLinks.isEmpty()) {
      boolean inward = myParams.isChildDirectionInward();
      long typeId = myParams.getLinkTypeId();
      for (Map.Entry<Long, Long> e : myAddedLinks.entrySet()) {
        // With inward direction the child is the link source and the parent is the target.
        // Outward, the two are swapped.
        Long source = inward ? e.getKey() : e.getValue();
        Long target = inward ? e.getValue() : e.getKey();
        if (canLink(user, source, target, "create link"))
          tx.createLink(typeId, source, target);
      }
    }
    // Every removal and creation is queued first and committed together. The undo data is read
    // after the commit.
    tx.commit();
    return tx.getUndo();
  }

  /**
   * Both ends of the link must pass. The target is not checked if the source already failed.
   */
  private boolean canLink(User user, Long source, Long target, String op) {
    Issue sourceIssue = myIssueManager.getIssueObject(source);
    Issue targetIssue = myIssueManager.getIssueObject(target);
    return canLink(user, sourceIssue, source, op) && canLink(user, targetIssue, target, op);
  }

  private boolean canLink(User user, Issue issue, Long issueId, String op) {
    // A non-null error means the user cannot use this issue. The error is logged with the issue
    // key or id, and the link is skipped.
    StructureError error = myHelper.getIssueError(issue, false);
    if (error != null) {
      myLog.warn("cannot", op, ':', "user", myLog.username(), "cannot access", StructureUtil.issueKeyOrId(issue, issueId), "(" + error + ")");
      return false;
    }
    // 21 is the "link issues" permission
    if (!myHelper.getPermissionManager().hasPermission(21, issue, user)) {
      myLog.warn("cannot", op, ':', "user", myLog.username(), "does not have Link permissions on", StructureUtil.issueKeyOrId(issue, issueId));
      return false;
    }
    return true;
  }
}
