/*
 * Reads epic membership from issue links of one link type, and writes it in batches through
 * EpicServiceWrapper. Lookups collect epic and issue ids from link ends and then filter them with
 * the base query; an epic issue counts as its own epic. changeEpic only queues each issue's
 * current EpicList under its target epic id. commitChanges then validates each epic and its issues
 * and calls setEpic once per epic, recording changed ids and undo commands. The expected order is
 * changeEpic calls, then commitChanges, then sendNotifications, which reports the ids and clears
 * them.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.gh.EpicServiceWrapper;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
class ServiceEpicAccessor extends AbstractEpicAccessor {
  private final IssueLinkManager myLinkManager;
  private final IssueLinkType myEpicLinkType;
  private final EpicServiceWrapper myEpicServiceWrapper;
  /**
   * Keyed by target epic id, so all issues moving to one epic share a single setEpic call; a
   * non-positive key reaches setEpic with a null epic.
   */
  private Map<Long,List<EpicList>> myPendingChanges;
  /**
   * Ids changed by successful setEpic calls, held until sendNotifications.
   */
  private LongArray myChangedIssues;

  public ServiceEpicAccessor(StructurePluginHelper helper, IssueEventBridge eventBridge, IssueIndexManager indexManager,
    SyncLogger log, IssueType epicType, Query baseQuery,
    IssueLinkManager linkManager, IssueLinkType epicLinkType, EpicServiceWrapper epicServiceWrapper)
  {
    super(helper, eventBridge, indexManager, log, epicType, baseQuery);
    myLinkManager = linkManager;
    myEpicLinkType = epicLinkType;
    myEpicServiceWrapper = epicServiceWrapper;
  }

  @Override
  public boolean canChangeEpicsIn(Collection<Project> projects) {
    // 12 is the Edit Issues permission
    if (projects.size() != 1 ||
      myHelper.hasPermission(12, projects.iterator().next(), myHelper.getUser()))
    {
      return true;
    }
    myLog.warn("cannot set Epic: user", StructureUtil.username(myHelper.getUser()), "does not have Edit Issue permission on",
      projects);
    return false;
  }

  @Override
  public LongList getGHIssuesWithEpics(LongList epics) {
    if (epics == null) {
      return getGHIssuesWithAnyEpic();
    } else if (epics.isEmpty()) {
      return LongList.EMPTY;
    } else {
      return getGHIssuesWithGivenEpics(epics);
    }
  }

  private LongList getGHIssuesWithAnyEpic() {
    // Scans every link of the epic type; sources are counted as epics and destinations as issues,
    // and both are kept so the epics themselves match.
    Collection<IssueLink> links = myLinkManager.getIssueLinks(myEpicLinkType.getId());
    if(links == null || links.isEmpty()) {
      return LongList.EMPTY;
    }
    LongArray epics = new LongArray();
    LongArray issues = new LongArray();
    for(IssueLink link : links) {
      Long id = link.getSourceId();
      if(id != null && id > 0) epics.add(id);
      id = link.getDestinationId();
      if(id != null && id > 0) issues.add(id);
    }
    // Merged, sorted and deduplicated before the base-query filter.
    issues.addAll(epics);
    issues.sortUnique();
    return matchIssues(issues);
  }

  private LongList getGHIssuesWithGivenEpics(LongList epics) {
    LongArray issues = new LongArray();
    // Each given epic contributes itself plus the destinations of its outward epic links; e.g.
    // epic 10 linked to 11 and 12 gives [10, 11, 12] before filtering.
    for(LongIterator it : epics) {
      issues.add(it.value());
      List<IssueLink> links = myLinkManager.getOutwardLinks(it.value());
      if(links == null || links.isEmpty()) continue;
      for(IssueLink link : links) {
        if(myEpicLinkType.equals(link.getIssueLinkType())) {
          Long issue = link.getDestinationId();
          if(issue != null && issue > 0) issues.add(issue);
        }
      }
    }
    issues.sortUnique();
    return matchIssues(issues);
  }

  private LongList matchIssues(LongList issues) {
    LongArray result = new LongArray();
    try {
      // Keeps only the ids matched by the base query for the current user; a search failure yields
      // an empty list.
      myHelper.matchIssuesSorted(issues, myHelper.getUser(), myBaseQuery, true, false, result);
    } catch(SearchException e) {
      myLog.warnExceptionIfDebug(e, "cannot sync in by epic field");
      return LongList.EMPTY;
    }
    return result;
  }

  @Override
  public long getSingleEpicOf(long issueId) {
    LongList epics = getAllEpicsOf(issueId).getEpicIds();
    return epics.size() == 1 ? epics.get(0) : 0;
  }

  @Override
  public EpicList getAllEpicsOf(long issueId) {
    MutableIssue issue = getIssue(issueId);
    if(issue == null) { // should never happen
      return new EpicList(issueId);
    }
    // An epic's only epic is itself, so getSingleEpicOf on an epic returns its own id.
    if(myEpicType.equals(issue.getIssueTypeObject())) {
      return new EpicList(issueId, LongArray.create(issueId), "\"" + keyOf(issue) + "\"");
    }
    // Epic links point from the epic to the issue, so the issue's inward links are read and the
    // source must have the epic type.
    List<IssueLink> links = myLinkManager.getInwardLinks(issueId);
    if(links == null || links.isEmpty()) {
      return new EpicList(issueId); // no links - empty list
    }
    LongArray ids = new LongArray();
    StringBuilder undo = new StringBuilder(20).append('"');
    for(IssueLink link : links) {
      if(myEpicLinkType.equals(link.getIssueLinkType())) {
        Issue epic = link.getSourceObject();
        if(epic != null && myEpicType.equals(epic.getIssueTypeObject())) {
          Long epicId = epic.getId();
          if(epicId != null && epicId > 0) {
            ids.add(epicId);
            // Entries are joined with ", ", e.g. "ABC-1 (10001), ABC-2 (10002)".
            if(undo.length() > 1) undo.append(", ");
            undo.append(keyOf(epic));
          }
        }
      }
    }
    return new EpicList(issueId, ids, undo.append('"').toString());
  }

  @NotNull
  private String keyOf(@Nullable Issue issue) {
    if(issue == null) return "";
    StringBuilder sb = new StringBuilder();
    String key = issue.getKey();
    if(key != null) sb.append(key).append(' ');
    Long id = issue.getId();
    if(id != null) sb.append('(').append(id).append(')');
    return sb.toString();
  }

  @Override
  public void changeEpic(long issueId, long epicId, EpicList currentEpics, List<String> undoCommands) {
    // undoCommands is not used here; undo entries are only added at commit, after setEpic
    // succeeds.
    if(epicId > 0 && epicId == issueId) {
      return; // synchronizing epic with itself - no, thanks
    }
    if(myPendingChanges == null) {
      myPendingChanges = new HashMap<Long, List<EpicList>>();
    }
    List<EpicList> epicLists = myPendingChanges.get(epicId);
    if(epicLists == null) {
      epicLists = new ArrayList<EpicList>();
      myPendingChanges.put(epicId, epicLists);
    }
    epicLists.add(currentEpics);
  }

  @Override
  public void commitChanges(List<String> undoCommands) {
    if(myPendingChanges != null) {
      for(Map.Entry<Long, List<EpicList>> e : myPendingChanges.entrySet()) {
        commitEpic(e.getKey(), e.getValue(), undoCommands);
      }
      // Cleared after the commit, so a second commitChanges does nothing.
      myPendingChanges = null;
    }
  }

  private void commitEpic(long epicId, List<EpicList> epicLists, List<String> undoCommands) {
    User user = myHelper.getUser();
    MutableIssue epic = null;
    // Epic checks apply only to positive ids; failing any of them drops the whole group with no
    // undo entries.
    if(epicId > 0) {
      epic = getIssue(epicId);
      if(epic == null) {
        myLog.warn(
          "Cannot set epic with id", epicId, "to", epicLists.size(), "issues, because there is no such epic. Was it deleted?"
        );
        return;
      }
      if(!myEpicType.equals(epic.getIssueTypeObject())) {
        myLog.warn(
          "Cannot set epic", myLog.issue(epic), "to", epicLists.size(), "issues, because the epic is of type",
          epic.getIssueTypeObject(), "instead of the expected type", myEpicType, ". Was it moved?"
        );
        return;
      }
      if(!myHelper.isIssueEditable(epic, user)) {
        myLog.warn(
          "Cannot set epic", myLog.issue(epic), "to", epicLists.size(), "issues, " +
          "because the user does not have Edit Issue permission for the epic."
        );
        return;
      }
    }
    Set<Issue> issues = new HashSet<Issue>();
    List<String> undo = new ArrayList<String>();
    // Per-issue failures skip only that issue; the rest of the group is still set.
    for(EpicList epicList : epicLists) {
      long issueId = epicList.getIssueId();
      MutableIssue issue = getIssue(issueId);
      if(issue == null) {
        myLog.warn(
          "Cannot set epic", myLog.issue(epic), "to the issue with id", issueId,
          ", because there is no such issue. Was it deleted?"
        );
        continue;
      }
      if(!myHelper.isIssueEditable(issue, user)) {
        myLog.warn(
          "Cannot set epic", myLog.issue(epic), "to", myLog.issue(issue),
          ", because the user does not have Edit Issue permission for the issue."
        );
        continue;
      }
      issues.add(issue);
      // Undo format: "setEpicLink <linkTypeId> <issue key (id)> <old quoted epics> [<epic key
      // (id)>]".
      undo.add("setEpicLink " + myEpicLinkType.getId() + " " + keyOf(issue) + " " +
        epicList.getUndoValue() + " [" + keyOf(epic) + "]");
    }
    // With no usable issues left, setEpic is not called.
    if(issues.isEmpty()) {
      return;
    }
    if(GreenhopperSynchronizer.logger.isDebugEnabled()) {
      myLog.debug("!apply! => GH set epic link", myLog.issue(epic), "to", myLog.issues(issues));
    }
    boolean success = myEpicServiceWrapper.setEpic(user, epic, issues);
    // On failure no ids are recorded and no undo entries are added.
    if(!success) {
      myLog.warn(
        "GreenHopper's EpicService didn't set epic", myLog.issue(epic), "to", myLog.issues(issues), ". "
        + "Please check for any errors or warnings from GreenHopper."
      );
      return;
    }
    if(myChangedIssues == null) {
      myChangedIssues = new LongArray();
    }
    for(Issue issue : issues) {
      long issueId = Util.nnl(issue.getId());
      if(issueId > 0) {
        myChangedIssues.add(issueId);
      }
    }
    // Undo entries are appended only after setEpic succeeds; undoCommands must be non-null here.
    undoCommands.addAll(undo);
  }

  @Override
  public void sendNotifications() {
    // Ids are sorted and deduplicated, reported as updated, then cleared so a second call does
    // nothing.
    if(myChangedIssues != null) {
      myChangedIssues.sortUnique();
      myEventBridge.reportChanges(myChangedIssues, JiraChangeType.ISSUE_UPDATED);
      myChangedIssues = null;
    }
  }
}
