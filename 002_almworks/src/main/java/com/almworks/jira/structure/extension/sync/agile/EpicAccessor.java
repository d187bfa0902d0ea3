/*
 * Reads and changes epic links between Jira issues for agile sync. Lookups either gather link
 * endpoints and filter them through the helper's issue matching (getGHIssuesWithEpics, getStories)
 * or go through a cache whose loader walks an issue's inward epic links (getEpicOf). Writes happen
 * in two phases: changeEpic only queues (epic, issue) pairs, and commitChanges groups them per
 * epic, checks them, calls the epic service, writes audit action maps, invalidates cache entries
 * and records the changed ids. sendNotifications then reports the recorded ids in one call, and
 * changeEpics and undo commit every myBatchSize changes before a final commit and notification.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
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
   * Number of queued changes between commits, used unless the dark feature setting read in the
   * constructor overrides it.
   */
  private static final int DEFAULT_BATCH_SIZE = 100;

  /**
   * Action type strings written into audit entries and recognized again by undoAction; failure
   * entries always use ACTION_CHANGE_EPIC, even when the change was a removal.
   */
  static final String ACTION_CHANGE_EPIC = "changeEpic";
  static final String ACTION_REMOVE_EPIC = "removeFromEpic";

  private final int myBatchSize;
  private final StructurePluginHelper myHelper;
  private final IssueEventBridge myEventBridge;
  private final SyncLogger myLog;
  private final IssueType myEpicType;
  /**
   * Passed as-is to the helper when candidate issues are filtered; may be null.
   */
  @Nullable
  private final Query myBaseQuery;
  private final IssueLinkManager myLinkManager;
  private final IssueLinkType myEpicLinkType;

  private final EpicServiceWrapper myEpicServiceWrapper;
  private final Cache<Long, Long> myEpicsCache;

  /**
   * Queued changes keyed by epic id, with a non-positive key meaning removal of the epic, and the
   * affected issue ids as values; the linked multimap keeps insertion order and stores a repeated
   * pair once.
   */
  private final SetMultimap<Long, Long> myPendingChanges = LinkedHashMultimap.create();
  /**
   * Ids of issues whose epic the service did set, gathered across commits until sendNotifications
   * reports and clears them.
   */
  private final LongArray myChangedIssues = new LongArray();

  public EpicAccessor(StructurePluginHelper helper, IssueEventBridge eventBridge, SyncLogger log, IssueType epicType, @Nullable Query baseQuery,
    IssueLinkManager linkManager, IssueLinkType epicLinkType, EpicServiceWrapper epicServiceWrapper, SyncToolsFactory syncToolsFactory)
  {
    myHelper = helper;
    myEventBridge = eventBridge;
    myLog = log;
    myEpicType = epicType;
    myBaseQuery = baseQuery;
    myLinkManager = linkManager;
    myEpicLinkType = epicLinkType;
    myEpicServiceWrapper = epicServiceWrapper;

    // Cache misses are filled by loadEpicOf through EpicsLoader.
    myEpicsCache = syncToolsFactory.getNonExpiringLocalCache("epics", new EpicsLoader());
    myBatchSize = DarkFeatures.getInteger("almworks.sync.agile.epics.batch", DEFAULT_BATCH_SIZE);

    reset();
  }

  /**
   * Drops all cached epic lookups so the next getEpicOf call for each issue reloads from links;
   * queued changes and recorded ids are left alone.
   */
  public void reset() {
    myEpicsCache.invalidateAll();
  }

  /**
   * A null argument means any epic and an empty iterable returns an empty list without searching;
   * the result is a sorted, duplicate-free list of ids that passed matching.
   */
  public LongList getGHIssuesWithEpics(LongIterable epics) {
    if (epics == null)
      return getGHIssuesWithAnyEpic();
    else if (!epics.iterator().hasNext())
      return LongList.EMPTY;
    else
      return getGHIssuesWithGivenEpics(epics);
  }

  /**
   * Scans every link of the epic link type; sources (possible epics) and destinations (stories)
   * both become candidates, and null or non-positive ids are skipped.
   */
  private LongList getGHIssuesWithAnyEpic() {
    Collection<IssueLink> links = myLinkManager.getIssueLinks(myEpicLinkType.getId());
    if (links == null || links.isEmpty())
      return LongList.EMPTY;
    else {
      LongArray epics = new LongArray();
      LongArray issues = new LongArray();
      for (IssueLink link : links) {
        Long id = link.getSourceId();
        if (id != null && id > 0) epics.add(id);
        id = link.getDestinationId();
        if (id != null && id > 0) issues.add(id);
      }
      issues.addAll(epics);   // add all sources of epicLink we got, these could be epics
      return matchIssuesSorted(issues);
    }
  }

  /**
   * Each given epic id is a candidate itself, along with the destinations of its outward epic-type
   * links; e.g. epic 10 linking stories 11 and 12 gives candidates 10, 11, 12 before matching.
   */
  private LongList getGHIssuesWithGivenEpics(LongIterable epics) {
    LongArray issues = new LongArray();
    for (LongIterator it : epics) {
      issues.add(it.value());
      List<IssueLink> links = myLinkManager.getOutwardLinks(it.value());
      if (links != null && !links.isEmpty())
        for (IssueLink issueLink : links) {
          if (myEpicLinkType.equals(issueLink.getIssueLinkType())) {
            Long issue = issueLink.getDestinationId();
            if (issue != null && issue > 0) issues.add(issue);
          }
        }
    }
    return matchIssuesSorted(issues);
  }

  /**
   * Candidates are sorted and deduplicated in place before matching, and the collected matches are
   * sorted and deduplicated again.
   */
  private LongList matchIssuesSorted(LongArray issues) {
    issues.sortUnique();
    LongArray result = new LongArray();
    matchIssues(issues, result);
    result.sortUnique();
    return result;
  }

  /**
   * A SearchException is logged only as debug detail and swallowed, so the caller gets whatever
   * result holds at that point, possibly nothing.
   */
  private void matchIssues(LongList issues, LongCollector result) {
    try {
      myHelper.matchIssuesSorted(issues, myBaseQuery, true, result);
    } catch (SearchException e) {
        myLog.warnExceptionIfDebug(e, new Object[]{"cannot sync in by epic field"});
    }
  }

  /**
   * Finds epic of the {@code issueId}, if issue has an epic.
   *
   * @return positive id of the epic if issue with {@code issueId} id is a story with set epic, the same id if provided
   * id is an epic, 0, if issue is not a story, 0, if provided id is not a correct issue id.
   */
  public long getEpicOf(long issueId) {
    // Load failures are logged and mapped to 0, the same value used for an issue with no epic.
    try {
      return myEpicsCache.get(issueId);
    } catch (Cache.LoadException e) {
      myLog.error(e, "Cannot get epic of issue " + issueId);
    }
    return 0;
  }

  /**
   * Loads epic of a story {@code issueId}. See {@linkplain #getEpicOf} for details.
   */
  private long loadEpicOf(long issueId) {
    // Id 0 and an issue that cannot be loaded both yield 0 without looking at links.
    if (issueId == 0) return 0;
    MutableIssue issue = getIssue(issueId);
    if (issue == null)
      return 0;
    // TODO check permissions on epic and story?
    if (myEpicType.equals(issue.getIssueType()))
      return issueId;   // this is epic,return its id
    else {
      // The first inward epic-type link whose source is of the epic type gives the answer; sources
      // of any other type are ignored.
      List<IssueLink> links = myLinkManager.getInwardLinks(issueId);
      if (links != null && !links.isEmpty())
        for (IssueLink issueLink : links) {
          if (myEpicLinkType.equals(issueLink.getIssueLinkType())) {
            Issue epic = issueLink.getSourceObject();
            if (epic != null && myEpicType.equals(epic.getIssueType())) {
              Long epicId = epic.getId();
              if (epicId != null && epicId > 0) return epicId;
            }
          }
        }
    }
    return 0;
  }

  /**
   * The self-link check applies only to positive epic ids; an epic id of 0 or less queues a
   * removal. Nothing changes in Jira until commitChanges.
   */
  public void changeEpic(long issueId, long epicId) {
    if (epicId > 0 && epicId == issueId) return; // can't make epic linked to itself
    myPendingChanges.put(epicId, issueId);
  }

  /**
   * Map keys are epics and values are issues, hence the swapped argument order. With a batch size
   * of 100 and 250 entries, commits run after the 100th and 200th entries, the last commit flushes
   * the remaining 50, and notifications go out once at the end.
   */
  public void changeEpics(Multimap<Long, Long> epicsToChange, List<MapObject> actions) {
    int changeCount = 0;
    for (Map.Entry<Long, Long> entry : epicsToChange.entries()) {
      changeEpic(entry.getValue(), entry.getKey());
      changeCount++;

      if (changeCount % myBatchSize == 0) {
        commitChanges(actions);
      }
    }

    commitChanges(actions);
    sendNotifications();
  }

  /**
   * Problems are recorded as failure entries in actions, not thrown; the queue is cleared even for
   * epics whose group was rejected, so those changes are dropped.
   */
  public void commitChanges(@NotNull List<MapObject> actions) {
    for (Map.Entry<Long, Collection<Long>> e : myPendingChanges.asMap().entrySet())
      commitEpic(e.getKey(), e.getValue(), actions);
    myPendingChanges.clear();
  }

  /**
   * A non-positive epicId means removal: epic stays null and the epic checks are skipped.
   */
  private void commitEpic(Long epicId, Collection<Long> inputIssues, @NotNull List<MapObject> actions) {
    ApplicationUser user = myHelper.getUser();
    MutableIssue epic = null;
    // The epic must exist, still have the configured epic type and pass the helper's check for the
    // current user; any failure rejects the whole group with one failure entry.
    if (epicId > 0) {
      epic = getIssue(epicId);
      if (epic == null) {
        myLog.warn("Cannot set epic with id", epicId, "to", inputIssues.size(), "issues, because there is no such epic. Was it deleted?");
        actions.add(describeActionFail("epicNotFound", "epic", SyncAuditLogHelper.issueInfo(epicId, null)));
        return;
      }
      IssueType epicType = epic.getIssueType();
      if (!myEpicType.equals(epicType)) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to", inputIssues.size(), "issues, because the epic is of type", epicType,
          "instead of the expected type", myEpicType, ". Was it moved?");
        actions.add(describeActionFail("unexpectedEpicType", "epicType", SyncAuditLogHelper.issueConstantInfo(epicType)));
        return;
      }
      StructureError issueError = myHelper.getIssueError(epic, true, true, user);
      if (issueError != null) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to", inputIssues.size(), "issues, because ", getDenyReason(issueError));
        actions.add(describeActionFail("cannotEditEpic", "epic", SyncAuditLogHelper.issueInfo(epic)));
        return;
      }
    }
    // Each missing or blocked issue gets its own failure entry and is skipped; the rest keep their
    // input order. describeAction runs before the service call, so its oldEpic is the epic from
    // before this change.
    Set<Issue> issues = new LinkedHashSet<>();
    for (Long issueId : inputIssues) {
      MutableIssue issue = getIssue(issueId);
      if (issue == null) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to the issue with id", issueId, ", because there is no such issue. Was it deleted?");
        actions.add(describeActionFail("issueNotFound", "issue", SyncAuditLogHelper.issueInfo(issueId, null)));
        continue;
      }
      StructureError issueError = myHelper.getIssueError(issue, true, true, user);
      if (issueError != null) {
        myLog.warn("Cannot set epic", myLog.issue(epic), "to", myLog.issue(issue), ", because ", getDenyReason(issueError));
        actions.add(describeActionFail("cannotEditIssue", "issue", SyncAuditLogHelper.issueInfo(issue)));
        continue;
      }
      issues.add(issue);
      actions.add(describeAction(issueId, issue, epic));
    }
    // Nothing left to send to the service.
    if (issues.isEmpty()) return;
    if (log.isDebugEnabled())
      myLog.debug("!apply! => GH set epic link", myLog.issue(epic), "to", myLog.issues(issues));
    // One service call per epic group; when it returns false only a warning is logged, no cache
    // entry is invalidated and no id is recorded for notification.
    boolean success = myEpicServiceWrapper.setEpic(user, epic, issues);
    if (!success) {
      myLog.warn("GreenHopper's EpicService didn't set epic", myLog.issue(epic), "to", myLog.issues(issues),
        ". Please check for any errors or warnings from GreenHopper.");
      return;
    }
    // Every input id is invalidated, including skipped ones, so the next getEpicOf reloads it.
    for (Long issueId : inputIssues)
      myEpicsCache.invalidate(issueId);
    for (Issue issue : issues) {
      long issueId = StructureUtil.nnl(issue.getId());
      if (issueId > 0) myChangedIssues.add(issueId);
    }
  }

  /**
   * Only PROJECT_NOT_ENABLED_FOR_STRUCTURE gets its own text; any other error is reported as a
   * missing Edit Issue permission.
   */
  private String getDenyReason(StructureError structureError) {
    return structureError == StructureErrors.PROJECT_NOT_ENABLED_FOR_STRUCTURE
      ? "the project is not enabled for this structure."
      : "the user does not have Edit Issue permission for the epic.";
  }

  @NotNull
  private MapObject describeAction(Long issueId, Issue issue, Issue epic) {
    ImmutableMap<String, Object> action;
    if (epic == null) {
      action = ImmutableMap.of(
        "type", ACTION_REMOVE_EPIC,
        "issue", SyncAuditLogHelper.issueInfo(issue),
        "oldEpic", SyncAuditLogHelper.issueInfo(getEpicOf(issueId), null),
        "epicLink", myEpicLinkType.getId()
      );
    } else {
      action = ImmutableMap.of(
        "type", ACTION_CHANGE_EPIC,
        "issue", SyncAuditLogHelper.issueInfo(issue),
        "epic", SyncAuditLogHelper.issueInfo(epic),
        "oldEpic", SyncAuditLogHelper.issueInfo(getEpicOf(issueId), null),
        "epicLink", myEpicLinkType.getId()
      );
    }
    return new MapObject(action);
  }

  /**
   * Builds a failure entry from one detail key plus the failure description for reason.
   */
  private MapObject describeActionFail(String reason, String detailKey, Object detailObj) {
    ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
    b.put("type", ACTION_CHANGE_EPIC);
    b.put(detailKey, detailObj);
    b.putAll(SyncAuditLogHelper.getFailureDescription(reason, null));
    return new MapObject(b.build());
  }

  /**
   * Handled actions are removed from the caller's list through the iterator, so the list must be
   * mutable; entries with an unknown type stay in it. Batching works as in changeEpics, and the
   * returned list holds failures first, then the entries written by the new commits.
   */
  public List<MapObject> undo(@NotNull List<MapObject> actionsToUndo) {
    List<MapObject> resultActions = new ArrayList<>();
    List<MapObject> failedActions = new ArrayList<>();
    int changeCount = 0;
    Iterator<MapObject> it = actionsToUndo.iterator();
    while (it.hasNext()) {
      if (undoAction(it.next(), failedActions)) {
        changeCount++;
        if (changeCount % myBatchSize == 0) {
          commitChanges(resultActions);
        }

        it.remove();
      }
    }

    commitChanges(resultActions);
    sendNotifications();
    return ImmutableList.<MapObject>builder()
        .addAll(failedActions)
        .addAll(resultActions)
        .build();
  }

  /**
   * Already failed entries count as handled with nothing to redo. A valid entry re-queues the
   * issue to its old epic id, and an old id of 0 queues a removal; an entry lacking an issue id or
   * oldEpic becomes an invalidAction failure but still counts as handled.
   */
  private boolean undoAction(MapObject action, List<MapObject> failedActions) {
    if (SyncAuditLogHelper.isFailed(action))
      return true;
    String type = action.getString("type");
    if (!ACTION_CHANGE_EPIC.equals(type) && !ACTION_REMOVE_EPIC.equals(type))
      return false;

    long issueId = action.traverse("issue").getLong("id");
    MapObject oldEpic = action.getObject("oldEpic");
    if (issueId != 0 && oldEpic != null) {
      long oldEpicId = oldEpic.getLong("id");
      changeEpic(issueId, oldEpicId);
    } else {
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("type", ACTION_CHANGE_EPIC);
      b.put("issue", action.traverse("issue"));
      b.put("epic", action.traverse("oldEpic"));
      b.putAll(SyncAuditLogHelper.getFailureDescription("invalidAction", null));
      failedActions.add(new MapObject(b.build()));
    }
    return true;
  }

  /**
   * Ids are sorted and deduplicated, reported once as ISSUE_UPDATED and then cleared, so a second
   * call sends nothing.
   */
  public void sendNotifications() {
    if (!myChangedIssues.isEmpty()) {
      myChangedIssues.sortUnique();
      myEventBridge.reportChanges(myChangedIssues, JiraChangeType.ISSUE_UPDATED);
      myChangedIssues.clear();
    }
  }

  @NotNull
  public LongList getStories(long epicIssueId, LongSet storiesInScope) {
    Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myEpicLinkType);
    LongArray stories = new LongArray();
    for (IssueLink link : myLinkManager.getOutwardLinks(epicIssueId)) {
      if (epicLinkTypeId.equals(link.getLinkTypeId())) {
        Issue task = link.getDestinationObject();
        if (myHelper.getIssueError(task, false, true) == null && task.getId() != null) {
          IssueType issueType = task.getIssueType();
          if (issueType != null && !issueType.isSubTask()) {
            stories.add(task.getId());
          }
        }
      }
    }

    return storiesInScope != null ? AgileSyncUtils.retain(stories, storiesInScope) : stories;
  }

  /**
   * Any exception from the issue manager is logged and turned into null, which callers treat as a
   * missing issue.
   */
  private MutableIssue getIssue(long issueId) {
    try {
      return myHelper.getIssueManager().getIssueObject(issueId);
    } catch (Exception e) {
      myLog.warnException(e, "cannot retrieve issue by id", issueId);
    }
    return null;
  }

  /**
   * Connects the cache to loadEpicOf; keys are issue ids and values are epic ids, 0 when there is
   * none.
   */
  private class EpicsLoader implements Cache.Loader<Long, Long> {
    @Override
    @NotNull
    public Long load(@NotNull Long story) throws Exception {
      return loadEpicOf(story);
    }
  }
}
