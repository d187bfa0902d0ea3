/*
 * Shared base for classes that read and change which epic each issue belongs to during
 * synchronization. It holds the helper, event bridge, index manager, logger, epic type and base
 * query that subclasses use. Subclasses implement reading, changing, committing and notifying. The
 * base supplies epic detection by JQL and by walking up a forest, issue lookup that logs failures
 * and returns null, and bulk reindexing.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

abstract class AbstractEpicAccessor {
  protected final StructurePluginHelper myHelper;
  protected final IssueEventBridge myEventBridge;
  protected final IssueIndexManager myIndexManager;
  protected final SyncLogger myLog;
  protected final IssueType myEpicType;
  protected final Query myBaseQuery;

  AbstractEpicAccessor(StructurePluginHelper helper, IssueEventBridge eventBridge, IssueIndexManager indexManager, SyncLogger log, IssueType epicType, Query baseQuery) {
    myHelper = helper;
    myEventBridge = eventBridge;
    myIndexManager = indexManager;
    myLog = log;
    myEpicType = epicType;
    myBaseQuery = baseQuery;
  }

  public abstract LongList getGHIssuesWithEpics(LongList allIssues);
  public abstract long getSingleEpicOf(long issueId);
  public abstract EpicList getAllEpicsOf(long issueId);
  public abstract boolean canChangeEpicsIn(Collection<Project> projects);
  public abstract void changeEpic(long user, long issue, EpicList epics, List<String> errors);
  public abstract void commitChanges(List<String> errors);
  public abstract void sendNotifications();

  /**
   * Immutable pairing of an issue id with its epic ids and an undo value string. The one-argument
   * constructor gives an empty epic list and an undo value of two double-quote characters.
   */
  static class EpicList {
    private final long myIssueId;
    private final LongList myEpicIds;
    private final String myUndoValue;

    EpicList(long issueId) {
      this(issueId, LongList.EMPTY, "\"\"");
    }

    EpicList(long issueId, LongList epicIds, String undoValue) {
      myIssueId = issueId;
      myEpicIds = epicIds;
      myUndoValue = undoValue;
    }

    long getIssueId() {
      return myIssueId;
    }

    LongList getEpicIds() {
      return myEpicIds;
    }

    String getUndoValue() {
      return myUndoValue;
    }
  }

  /**
   * Adds an issue-type condition for the epic type to the base query, joined by AND. It then
   * collects into epics those of the given issues that match for the helper's current user. A
   * search failure is logged only at debug level and yields an empty list, so callers cannot tell
   * it apart from finding no epics.
   */
  public LongList getEpicsAmong(LongList issues) {
    Query query = myBaseQuery;
    query = JqlQueryBuilder.newBuilder(query).where()
      .defaultAnd().issueType(myEpicType.getId())
      .buildQuery();
    try {
      LongArray epics = new LongArray();
      myHelper.matchIssues(issues, myHelper.getUser(), query, true, false, epics);
      return epics;
    } catch (SearchException e) {
      myLog.warnExceptionIfDebug(e, "cannot sync in by epic field");
      return LongList.EMPTY;
    }
  }


  /**
   * Tests the issue at index, then each ancestor in turn, and stops when getParentIndex gives a
   * negative index. For a chain 5, parent 2, parent 0, it tests 5, 2, then 0. It returns the first
   * id whose issue type equals the epic type, skipping issues that fail to load, or 0 if none
   * matches.
   */
  public long getForestEpicOfIndex(int index, Forest forest) {
    for (int i = index; i >= 0; i = forest.getParentIndex(i)) {
      long id = forest.getIssue(i);
      MutableIssue issue = getIssue(id);
      if (issue != null && Util.equals(issue.getIssueTypeObject(), myEpicType))
        return id;
    }
    return 0;
  }

  /**
   * Any exception from the issue manager is logged with the id and turned into null, so callers
   * must check for null.
   */
  protected MutableIssue getIssue(long issueId) {
    try {
      return myHelper.getIssueManager().getIssueObject(issueId);
    } catch (Exception e) {
      myLog.warnException(e, "cannot retrieve issue by id", issueId);
      return null;
    }
  }

  protected MutableIssue getIssue(String issueKey) {
    try {
      return myHelper.getIssueManager().getIssueObject(issueKey);
    } catch (Exception e) {
      myLog.warnException(e, "cannot retrieve issue by key", issueKey);
      return null;
    }
  }

  /**
   * Ids whose issue cannot be loaded are dropped before reindexing, but both log lines count every
   * requested id. An IndexException is logged, not thrown.
   */
  protected void reindexIssues(LongArray list) {
    myLog.debug("syncOutEpics(): reindex", list.size(), "issues");
    List<Issue> toReindex = new ArrayList<>();
    int size = list.size();
    for (int i = 0; i < size; i++) {
      Issue issue = getIssue(list.get(i));
      if (issue != null) {
        toReindex.add(issue);
      }
    }
    try {
      myIndexManager.reIndexIssueObjects(toReindex);
    } catch (IndexException e) {
      myLog.warnException(e, "error while reindexing", list.size(), "issues after syncing Epics");
    }
  }
}
