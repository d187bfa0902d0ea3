/*
 * Reads and changes the epic of Jira issues through links of the configured epic link type, for
 * agile sync. An issue's epic is looked up through a non-expiring cache that EpicsLoader fills
 * from loadEpicOf. Queries for issues under epics gather the ends of the links, then filter those
 * ids through the helper's issue matching with the base query. Changes are queued per epic by
 * changeEpic, applied by commitChanges through the epic service wrapper, and the ids they change
 * are held until sendNotifications reports them. changeEpics and undo drive this in batches, and
 * each recorded action keeps the old epic so undo can queue the reverse change.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.services.gh.EpicServiceWrapper;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpicAccessor {
  private static final Logger log = LoggerFactory.getLogger(EpicAccessor.class);
  /**
   * Used when the system property read in the constructor is absent or not a number.
   */
  private static final int DEFAULT_BATCH_SIZE = 100;

  static final String ACTION_CHANGE_EPIC = "changeEpic";
  static final String ACTION_REMOVE_EPIC = "removeFromEpic";

  private final int myBatchSize;
  private final StructurePluginHelper myHelper;
  private final IssueEventBridge myEventBridge;
  private final SyncLogger myLog;
  private final IssueType myEpicType;
  @Nullable private final Query myBaseQuery;
  private final IssueLinkManager myLinkManager;
  private final IssueLinkType myEpicLinkType;
  private final EpicServiceWrapper myEpicServiceWrapper;
  private final Cache<Long, Long> myEpicsCache;
  /**
   * Keys are target epic ids, where a value <= 0 means removal, and values are issue ids;
   * LinkedHashMultimap keeps insertion order and stores a repeated (epic, issue) pair once.
   */
  private final SetMultimap<Long, Long> myPendingChanges = LinkedHashMultimap.create();
  /**
   * Filled by commitEpic only after the service call succeeds, and kept across commits until
   * sendNotifications; it may hold duplicates until then.
   */
  private final LongArray myChangedIssues = new LongArray();

  public EpicAccessor(StructurePluginHelper helper, IssueEventBridge eventBridge, SyncLogger log,
    IssueType epicType, @Nullable Query baseQuery, IssueLinkManager linkManager, IssueLinkType epicLinkType,
    EpicServiceWrapper epicServiceWrapper, SyncToolsFactory cacheFactory)
  {
    myHelper = helper;
    myEventBridge = eventBridge;
    myLog = log;
    myEpicType = epicType;
    myBaseQuery = baseQuery;
    myLinkManager = linkManager;
    myEpicLinkType = epicLinkType;
    myEpicServiceWrapper = epicServiceWrapper;
    // Entries never expire, so cached epics go stale unless reset clears them all or commitEpic
    // invalidates the issues it changed.
    myEpicsCache = cacheFactory.getNonExpiringLocalCache("epics", new EpicsLoader());
    myBatchSize = Integer.getInteger("almworks.sync.agile.epics.batch", DEFAULT_BATCH_SIZE);
    reset();
  }

  public void reset() {
    myEpicsCache.invalidateAll();
  }

  /**
   * @param epics if null, all issues linked to any epic, together with the epics; otherwise the given epics
   *              and the issues linked to them
   */
  public LongList getGHIssuesWithEpics(LongIterable epics) {
    // Null means every epic-linked issue, while an empty iterable returns an empty list without
    // running a search.
    if (epics == null) {
      return getGHIssuesWithAnyEpic();
    } else if (!epics.iterator().hasNext()) {
      return LongList.EMPTY;
    } else {
      return getGHIssuesWithGivenEpics(epics);
    }
  }

  private LongList getGHIssuesWithAnyEpic() {
    // Each link of the epic type has the epic as its source and the member issue as its
    // destination; null or non-positive ids on either end are skipped.
    Collection<IssueLink> links = myLinkManager.getIssueLinks(myEpicLinkType.getId());
    if (links == null || links.isEmpty()) {
      return LongList.EMPTY;
    }

    //todo optimize
    final LongArray epics = new LongArray();
    final LongArray issues = new LongArray();
    for (IssueLink link : links) {
      Long id = link.getSourceId();
      if (id != null && id > 0) {
        epics.add(id);
      }
      id = link.getDestinationId();
      if (id != null && id > 0) {
        issues.add(id);
      }
    }
    // The epics are included so the result contains them too; for links 10->11 and 10->12 the list
    // [11,12,10] later becomes [10,11,12].
    issues.addAll(epics);
    return matchIssuesSorted(issues);
  }


  private LongList getGHIssuesWithGivenEpics(LongIterable epics) {
    final LongArray issues = new LongArray();
    for (LongIterator it : epics) {
      // The given epic id is added even when it has no outward links at all.
      issues.add(it.value());

      List<IssueLink> links = myLinkManager.getOutwardLinks(it.value());
      if (links == null || links.isEmpty()) {
        continue;
      }
      for (IssueLink link : links) {
        // Outward links of any other type are ignored.
        if (myEpicLinkType.equals(link.getIssueLinkType())) {
          Long issue = link.getDestinationId();
          if (issue != null && issue > 0) {
            issues.add(issue);
          }
        }
      }
    }
    return matchIssuesSorted(issues);
  }

  private LongList matchIssuesSorted(LongArray issues) {
    // The ids are sorted and deduplicated before they go to the helper's matchIssuesSorted, and
    // the collected result is sorted and deduplicated again before it is returned.
    issues.sortUnique();
    final LongArray result = new LongArray();
    matchIssues(issues, result);
    result.sortUnique();
    return result;
  }

  private void matchIssues(LongList issues, LongCollector result) {
    try {
      // Matches the ids against the base query as the helper's user; if the search fails, a
      // warning is logged only at debug level and the result keeps only what was collected before
      // the failure.
      myHelper.matchIssuesSorted(issues, myHelper.getUser(), myBaseQuery, true, false, result);
    } catch (SearchException e) {
      myLog.warnExceptionIfDebug(e, "cannot sync in by epic field");
    }
  }

  /**
   * Reads the epic from the cache.
   * The epic of an epic is the epic itself; the epic of an orphan story is 0.
   *
   * @return 0 if the issue has no epic or it cannot be determined
   */
  public long getEpicOf(long issueId) {
    try {
      // A cache miss runs loadEpicOf through EpicsLoader; a load failure is logged as an error and
      // becomes 0.
      return myEpicsCache.get(issueId);
    } catch (Cache.LoadException e) {
      myLog.error(e, "Cannot get epic of issue " + issueId);
      return 0;
    }
  }

  private long loadEpicOf(long issueId) {
    // Id 0 short-circuits to "no epic" without an issue lookup.
    if (issueId == 0)
      return 0;
    final MutableIssue issue = getIssue(issueId);
    if (issue == null)
      return 0;
    if (myEpicType.equals(issue.getIssueTypeObject()))
      return issueId;
    List<IssueLink> links = myLinkManager.getInwardLinks(issueId);
    if (links == null || links.isEmpty()) {
      return 0;
    }

    // The first inward epic-type link whose source is of the epic type wins; sources of other
    // types are skipped.
    for (IssueLink link : links) {
      if (myEpicLinkType.equals(link.getIssueLinkType())) {
        final Issue epic = link.getSourceObject();
        if (epic != null && myEpicType.equals(epic.getIssueTypeObject())) {
          final Long epicId = epic.getId();
          if (epicId != null && epicId > 0) {
            return epicId;
          }
        }
      }
    }
    return 0;
  }

  /**
   * This method can be used to add epics or to remove epic links.
   * The change is pending until {@link #commitChanges} is called.
   *
   * @param epicId      the new epic, or a value <= 0 to remove the issue from its epic
   */
  public void changeEpic(long issueId, long epicId) {
    // An epic id <= 0 is stored under its own key, so 0 and -1 form separate groups, and both are
    // committed as removals with a null epic.
    if (epicId > 0 && epicId == issueId)
      return; // an issue cannot be its own epic in Jira
    myPendingChanges.put(epicId, issueId);
  }

  /**
   * @param actions list that will collect the actions performed
   */
  public void changeEpics(Multimap<Long, Long> epicsToChange, List<MapObject> actions) {
    int changeCount = 0;
    // Keys are epics and values are issues, hence the swapped arguments; with a batch size of 100
    // and 250 entries, commits run after 100 and 200, and the final commit below applies the last
    // 50.
    for (Map.Entry<Long, Long> entry : epicsToChange.entries()) {
      changeEpic(entry.getValue(), entry.getKey());
      changeCount++;
      if (changeCount % myBatchSize == 0) {
        commitChanges(actions);
      }
    }
    commitChanges(actions);
    // Notifications are sent once, after every batch is committed.
    sendNotifications();
  }

  /* Applies the pending changes grouped by epic, then clears them. */
  public void commitChanges(@NotNull List<MapObject> actions) {
    // The asMap view groups the queued issues by epic, so commitEpic is called once for each epic.
    for (Map.Entry<Long, Collection<Long>> e : myPendingChanges.asMap().entrySet()) {
      commitEpic(e.getKey(), e.getValue(), actions);
    }
    // Cleared only after the loop, because changing the multimap while iterating its asMap view
    // would break the iteration.
    myPendingChanges.clear();
  }

  private void commitEpic(Long epicId, Collection<Long> inputIssues, @NotNull List<MapObject> actions) {
    final User user = myHelper.getUser();

    MutableIssue epic = null;
    // These checks apply only to a real target; any failure records one failure action for the
    // whole group and changes none of its issues.
    if (epicId > 0) {
      epic = getIssue(epicId);
      if (epic == null) {
        myLog.warn("Cannot set epic with id", epicId, "to", inputIssues.size(), "issues, because there is no such epic. Was it deleted?");
        actions.add(describeActionFail("epicNotFound", "epic", SyncAuditLogHelper.issueInfo(epicId, null)));
        return;
      }
      final IssueType epicType = epic.getIssueTypeObject();
      if (!myEpicType.equals(epicType)) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to", inputIssues.size(), "issues, because the epic is of type", epicType, "instead of the expected type", myEpicType, ". Was it moved?");
        actions.add(describeActionFail("unexpectedEpicType", "epicType", SyncAuditLogHelper.issueConstantInfo(epicType)));
        return;
      }
      if (!myHelper.isIssueEditable(epic, user)) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to", inputIssues.size(), "issues, because the user does not have Edit Issue permission for the epic.");
        actions.add(describeActionFail("cannotEditEpic", "epic", SyncAuditLogHelper.issueInfo(epic)));
        return;
      }
    }

    // LinkedHashSet keeps the input order; a missing or uneditable issue gets a failure action and
    // is left out, and each remaining issue gets its action here, before the service call.
    final Set<Issue> issues = new LinkedHashSet<>();
    for (Long issueId : inputIssues) {
      final MutableIssue issue = getIssue(issueId);
      if (issue == null) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to the issue with id", issueId, ", because there is no such issue. Was it deleted?");
        actions.add(describeActionFail("issueNotFound", "issue", SyncAuditLogHelper.issueInfo(issueId, null)));
      } else if (!myHelper.isIssueEditable(issue, user)) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to", myLog.issue(issue), ", because the user does not have Edit Issue permission for the issue.");
        actions.add(describeActionFail("cannotEditIssue", "issue", SyncAuditLogHelper.issueInfo(issue)));
      } else {
        issues.add(issue);
        // describeAction reads the old epic through getEpicOf before the cache is invalidated
        // below, so it records the value from before the change.
        actions.add(describeAction(issueId, issue, epic));
      }
    }
    if (issues.isEmpty()) {
      return;
    }
    if (log.isDebugEnabled()) {
      myLog.debug("!apply! => GH set epic link", myLog.issue(epic), "to", myLog.issues(issues));
    }

    // For a removal, epic is null here.
    boolean success = myEpicServiceWrapper.setEpic(user, epic, issues);
    if (!success) {
      myLog.warn("GreenHopper's EpicService didn't set epic", myLog.issue(epic), "to", myLog.issues(issues),
        ". Please check for any errors or warnings from GreenHopper.");
      return;
    }

    // Every input id is invalidated, including rejected ones, but only after the service reports
    // success.
    for (Long issueId : inputIssues) {
      myEpicsCache.invalidate(issueId);
    }
    for (Issue issue : issues) {
      long issueId = StructureUtil.nnl(issue.getId());
      // Only positive ids are queued for notification.
      if (issueId > 0)
        myChangedIssues.add(issueId);
    }
  }

  @NotNull
  private MapObject describeAction(Long issueId, Issue issue, Issue epic) {
    final ImmutableMap<String, Object> action;
    // A null epic means removal; both shapes store the old epic and the link type id so undo can
    // restore the previous link.
    if (epic == null) {
      action = ImmutableMap.of("type", ACTION_REMOVE_EPIC,
          "issue", SyncAuditLogHelper.issueInfo(issue),
          "oldEpic", SyncAuditLogHelper.issueInfo(getEpicOf(issueId)),
          "epicLink", myEpicLinkType.getId()
      );
    } else {
      action = ImmutableMap.of("type", ACTION_CHANGE_EPIC,
          "issue", SyncAuditLogHelper.issueInfo(issue),
          "epic", SyncAuditLogHelper.issueInfo(epic),
          "oldEpic", SyncAuditLogHelper.issueInfo(getEpicOf(issueId)),
          "epicLink", myEpicLinkType.getId()
      );
    }
    return new MapObject(action);
  }

  /**
   * Failure actions always use the change type, even for a removal, and merge in the failure
   * description map.
   */
  private MapObject describeActionFail(String reason, String detailKey, Object detailObj) {
    //noinspection unchecked
    ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
    b.put("type", ACTION_CHANGE_EPIC);
    b.put(detailKey, detailObj);
    b.putAll(SyncAuditLogHelper.getFailureDescription(reason, null));
    return new MapObject(b.build());
  }

  /**
   * Handled actions are removed from the caller's list, so it ends up holding only actions of
   * unknown type; failures come before committed actions in the returned list, and batching works
   * as in changeEpics.
   */
  public List<MapObject> undo(@NotNull List<MapObject> actionsToUndo) {
    final List<MapObject> resultActions = new ArrayList<>();
    List<MapObject> failedActions = new ArrayList<>();

    int changeCount = 0;
    for (Iterator<MapObject> it = actionsToUndo.iterator(); it.hasNext(); ) {
      MapObject action = it.next();
      // False only for unknown action types, which stay in the list and do not count toward a
      // batch.
      if (undoAction(action, failedActions)) {
        changeCount++;
        if (changeCount % myBatchSize == 0) {
          commitChanges(resultActions);
        }
        it.remove();
      }
    }
    commitChanges(resultActions);
    sendNotifications();
    return ImmutableList.<MapObject>builder().addAll(failedActions).addAll(resultActions).build();
  }

  private boolean undoAction(MapObject action, List<MapObject> failedActions) {
    // A failed action changed nothing, so it counts as undone without queuing a change.
    if (SyncAuditLogHelper.isFailed(action)) {
      return true;
    }
    String type = action.getString("type");
    if (!ACTION_CHANGE_EPIC.equals(type) && !ACTION_REMOVE_EPIC.equals(type)) {
      return false;
    }
    long issueId = action.traverse("issue").getLong("id");
    MapObject oldEpic = action.getObject("oldEpic");
    // An action lacking an old epic or an issue id cannot be reversed and becomes an invalidAction
    // failure that echoes its issue and old epic.
    if (oldEpic == null || issueId == 0) {
      //noinspection unchecked
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("type", ACTION_CHANGE_EPIC);
      b.put("issue", action.traverse("issue"));
      b.put("epic", action.traverse("oldEpic"));
      b.putAll(SyncAuditLogHelper.getFailureDescription("invalidAction", null));
      failedActions.add(new MapObject(b.build()));
    } else {
      // An old epic id <= 0 queues a removal through changeEpic.
      long oldEpicId = oldEpic.getLong("id");
      // todo can a container with a story and subtasks be set as an epic????
      changeEpic(issueId, oldEpicId);
    }
    return true;
  }

  public void sendNotifications() {
    if (!myChangedIssues.isEmpty()) {
      // Duplicates from repeated commits are dropped before reporting, and clearing afterwards
      // stops the next call from sending them again.
      myChangedIssues.sortUnique();
      myEventBridge.reportChanges(myChangedIssues, JiraChangeType.ISSUE_UPDATED);
      myChangedIssues.clear();
    }
  }

  /** @return stories (non-subtasks) that are linked to this epic and are not in error state */
  @NotNull
  public LongList getStories(long epicIssueId, LongSet storiesInScope) {
    // Links are compared by link type id rather than by type object.
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myEpicLinkType);
    LongArray stories = new LongArray();
    for (IssueLink link : myLinkManager.getOutwardLinks(epicIssueId)) {
      if (epicLinkTypeId.equals(link.getLinkTypeId())) {
        Issue task = link.getDestinationObject();
        // Destinations the helper reports an error for, those without an id, and subtasks are
        // skipped.
        if (myHelper.getIssueError2(task, false) != null)
          continue;
        if (task.getId() == null)
          continue;
        if (task.getIssueTypeObject().isSubTask())
          continue;
        stories.add(task.getId());
      }
    }
    // A null scope returns every story found; otherwise the list is narrowed to storiesInScope.
    return storiesInScope != null ? AgileSyncUtils.retain(stories, storiesInScope) : stories;
  }

  private MutableIssue getIssue(long issueId) {
    try {
      // Any exception is logged and turned into null, which callers report as a missing issue.
      return myHelper.getIssueManager().getIssueObject(issueId);
    } catch (Exception e) {
      myLog.warnException(e, "cannot retrieve issue by id", issueId);
      return null;
    }
  }

  /**
   * Connects the epics cache to loadEpicOf, so each cache miss reads the epic from the issue's
   * links.
   */
  private class EpicsLoader implements Cache.Loader<Long, Long> {
    @NotNull
    @Override
    public Long load(@NotNull Long story) throws Exception {
      return loadEpicOf(story);
    }
  }
}
