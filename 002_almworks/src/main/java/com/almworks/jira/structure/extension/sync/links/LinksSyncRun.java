/*
 * Synchronizes a structure forest with the Jira issue links of one link type during one run, in
 * the order that doSync fixes. init gathers the structure's issues, the changes and a
 * scope-filtered links graph, and structure events are then folded into that graph. Duplicate
 * sibling rows are merged and the forest is indexed as the base forest. An outward scan turns
 * forest parentage into link additions and removals, and an inward scan finds orphans and missing
 * children. Missing rows are then inserted, orphans are merged, moved or removed, and loops are
 * marked before the collected link changes are written in one transaction.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntObjIterator;
import com.almworks.integers.IntObjListMap;
import com.almworks.integers.IntObjMap;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongConcatIterator;
import com.almworks.integers.LongCyclicQueue;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjListMap;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSetBuilder;
import com.almworks.integers.LongSortedSet;
import com.almworks.integers.LongUnionIteratorOfTwo;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.func.IntFunctions;
import com.almworks.integers.func.IntIntProcedure;
import com.almworks.integers.func.LongFunctions;
import com.almworks.integers.wrappers.IntIntHppcOpenHashMap;
import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SourceOfTruth;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.sync.ItemForestBuffer;
import com.almworks.jira.structure.extension.sync.SyncUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.issuelink.BulkLinkProcessor;
import com.almworks.structure.commons.util.RowIssueCache;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class that holds and works with sync state (most importantly the links graph) during the entire sync run.
 */
public class LinksSyncRun {
  private final StructurePluginHelper myHelper;
  private final SearchRequestService mySearchRequestService;
  private final IssueLinkManager myLinkManager;
  private final BulkLinkProcessor myLinkProcessor;
  private final RowManager myRowManager;
  /**
   * Resolves row ids to issue ids and tells symlink rows apart; every step that maps forest rows
   * to issues goes through it.
   */
  private final RowIssueCache myRowIssueCache;

  private final SyncLogger mySLog;

  /**
   * Source of the live forest; each forest change in the run goes through it, so later steps
   * re-read getLatest() to see earlier changes.
   */
  private ForestSource myUfs;

  private LinksSyncParams myParams;

  /**
   * SyncChanges for an incremental sync, or the ResyncChanges singleton for a full resync, where
   * every issue counts as changed and no link counts as added or removed in Jira.
   */
  private Changes myChanges;
  /**
   * Kept after init so the links graph can be recollected from itself after links are removed.
   */
  private LinkCollector myLinkCollector;
  /** Issue links collected from Jira and filtered by scope; updated as links are added and removed during the run. */
  private LinksGraph myLinksGraph;
  /**
   * Issues allowed to act as link parents and as link children; membership decides whether a
   * forest position implies a link.
   */
  private ScopeIssues myScopeIssues;
  /**
   * Sorted unique issue ids of all rows in the forest read by init; it is not updated as later
   * steps change the forest.
   */
  private LongSortedSet myStructureIssues;
  /** base forest is the forest after merging sibling rows for the same issues */
  private IndexedForest myBaseForest;

  /** orphan locations (sorted forest indices) by issue */
  private final LongObjHppcOpenHashMap<IntArray> myAllOrphans = new LongObjHppcOpenHashMap<>();
  /**
   * Issues whose missing children were handled by AddMissingChildren; processMissingParents skips
   * them when looking for parents still absent from the forest.
   */
  private final LongOpenHashSet myVisitedParents = new LongOpenHashSet();
  /**
   * (parent, child) pairs to create in Jira at the end; a pair removed later in the same run is
   * dropped from here rather than recorded in myRemovedLinks.
   */
  private final LinkSet myAddedLinks = new LinkSet();
  /**
   * Links backed by an existing Jira link, which applyLinkChanges deletes.
   */
  private final Set<Link> myRemovedLinks = new HashSet<>();

  /**
   * One-element out-parameter for SyncUtil.move; callers that check it reset it to true first.
   */
  private final boolean[] moveSuccess = {true};
  /**
   * Holds one (row or target, under row, after row) triple before it is appended to a three-wide
   * LongParallelList.
   */
  private final long[] longTripleBuf = new long[3];
  private final LongArray longArrayBuf = new LongArray();
  private final IntArray intArrayBuf =  new IntArray();
  /**
   * Also serves as AddMissingChildren.addedForest, so its content must reach SyncUtil.add before
   * moveOrphansAndInsertLoopMarkers or enforceLoopInvariant clears it to build a loop marker.
   */
  private final ItemForestBuffer itemForestBuf;
  /**
   * Read once at construction; debug output is built only when it is set.
   */
  private final boolean myDebug;

  /**
   * Only wires collaborators; the run state is filled by init and by the later steps of doSync.
   */
  public LinksSyncRun(StructurePluginHelper helper,
      SearchRequestService searchRequestService, IssueLinkManager linkManager, BulkLinkProcessor linkProcessor,
      RowManager rowManager, ItemResolver itemResolver)
  {
    myHelper = helper;
    mySearchRequestService = searchRequestService;
    myLinkManager = linkManager;
    myLinkProcessor = linkProcessor;
    myRowManager = rowManager;
    myRowIssueCache = new RowIssueCache(rowManager, true);
    itemForestBuf = new ItemForestBuffer(itemResolver);

    mySLog = SyncLogger.get();
    myDebug = mySLog.getLogger().isDebugEnabled();
  }

  /**
   * Each step depends on the state left by the previous one, so the calls must stay in this order.
   */
  public List<MapObject> doSync(ForestSource ufs, LinksSyncParams params, @Nullable IncrementalSyncData syncData) throws StructureException {
    Forest initialForest = init(ufs, params, syncData);
    // Links removed by structure events are passed to both scans so neither treats those pairs as
    // links to re-add.
    LongObjMap<Link> seRemovedLinks = applyStructureEvents(syncData);
    // Merging changes the live forest through myUfs, so the forest is re-read only when a merge
    // happened.
    boolean rereadForest = mergeSiblingRowsForSameIssues(initialForest);

    // Every forest index that the scans store, in myAllOrphans and in MissingChildren, refers to
    // this base forest, even after later steps change the live forest.
    myBaseForest = new IndexedForest(rereadForest ? ufs.getLatest().getForest() : initialForest);
    if (myDebug) {
      mySLog.setPrefix("");
      mySLog.debug("baseForest", mySLog.forest(myBaseForest.getForest()));
    }

    syncOutScan(seRemovedLinks);
    // Runs after the out-scan so it sees the links that the out-scan added to and removed from the
    // links graph.
    List<MissingChildren> missingChildren = syncInScan(seRemovedLinks);
    mySLog.setPrefix("addMissingChildren");
      addMissingChildren(missingChildren);
      // Must follow addMissingChildren because it excludes the parents that call recorded in
      // myVisitedParents.
      processMissingParents();

    processOrphans();
    enforceLoopInvariant();
    return applyLinkChanges();
  }

  /** <ul>
   * <li> sets up references to forest source and params </li>
   * <li> collects all issue ids in the structure </li>
   * <li> collects changes from the change data (if the data exists): Jira-added and Jira-removed links and all modified issues. See {@link #myChanges} </li>
   * <li> does initial link collection, filters links by scope; see {@link #myLinksGraph}, {@link #myScopeIssues}. </li>
   * </ul>
   */
  public Forest init(ForestSource ufs, LinksSyncParams params, @Nullable IncrementalSyncData syncData) throws StructureException {
    mySLog.setPrefix("init");

    myUfs = ufs;

    myParams = params;
    boolean isSync = syncData != null;

    Forest forest = ufs.getLatest().getForest();
    // sortUnique is needed because LongListSet.setFromSortedUniqueList takes the array as already
    // sorted and unique.
    LongArray structureIssuesArray = myRowIssueCache.collectIssueIds(forest.getRows().iterator(), new LongArray());
    structureIssuesArray.sortUnique();
    myStructureIssues = LongListSet.setFromSortedUniqueList(structureIssuesArray);

    // Incremental syncs collect links only around the changed issues; a resync collects them
    // around every structure issue, or takes all links of the type when isUseAllLinks is set.
    if (isSync) {
      SyncChanges syncChanges = getChanges(syncData);
      if (params.isUseAllLinks()) {
        myLinkCollector = new LinkCollector.AutosyncAll(params.getLinkTypeId(), params.getChildIsLinkSource(), syncChanges.myIssues);
      } else {
        myLinkCollector = new LinkCollector.Expand(params, syncChanges.myIssues, myStructureIssues); // expand changed issues
      }
      myChanges = syncChanges;
    } else {
      if (params.isUseAllLinks()) {
        myLinkCollector = new LinkCollector.ResyncAll(params.getLinkTypeId(), params.getChildIsLinkSource());
      } else {
        myLinkCollector = new LinkCollector.Expand(params, myStructureIssues, myStructureIssues); // expand all issues in the structure
      }
      myChanges = ResyncChanges.INSTANCE;
    }

    myLinksGraph = myLinkCollector.collect(myLinkManager);
    if (myDebug) {
      mySLog.debug("linksGraph before filtering", myLinksGraph);
    }

    IssueScopeFilter issueScopeFilter = new IssueScopeFilter(myHelper, mySearchRequestService);
    // The scope filter sees the structure issues and both ends of every collected link, and yields
    // separate parent and child scopes.
    myScopeIssues = issueScopeFilter.filter(structureIssuesArray, myLinksGraph.getAllParents(), myLinksGraph.getAllChildren(), params);
    myLinksGraph.filter(myScopeIssues);
    if (myDebug) {
      mySLog.debug("linksGraph before recollect", myLinksGraph);
    }
    //call collect once more to remove disappeared orphan links
    myLinksGraph = myLinkCollector.collect(myLinksGraph);

    if (myDebug) {
      mySLog.debug("structureIssues", mySLog.issues(structureIssuesArray));
      mySLog.debug("linksGraph", myLinksGraph);
      mySLog.debug("scopeIssues.parents", mySLog.issues(myScopeIssues.parents));
      mySLog.debug("scopeIssues.children", mySLog.issues(myScopeIssues.children));
    }
    // assertInvariants returns true, so the check runs only with assertions enabled.
    assert myLinksGraph.assertInvariants();
    return forest;
  }

  private SyncChanges getChanges(IncrementalSyncData syncData) {
    
    LongList structureRowsChanged = syncData.getStructureChangedRowsSorted();
    LongList structureParentRowsChanged = syncData.getPreviousParentRowsSorted();
    List<SyncEvent.Jira> jiraChanges = syncData.getJiraEvents();
    // Each Jira event can name two issues (both link ends), hence the factor 2; for example 10
    // changed rows, 5 previous parents and 600 events give 1215, which the next line caps at 1024
    // as the initial capacity.
    int nIssuesEstimate = structureRowsChanged.size() + structureParentRowsChanged.size() + 2 * jiraChanges.size();
    int tempSize = Math.min(nIssuesEstimate, 1024);

    // Both the changed rows and the rows that were their previous parents count as affected.
    LongIterator structureChangedRows = new LongUnionIteratorOfTwo(structureRowsChanged, structureParentRowsChanged);
    LongSetBuilder affectedIssuesBuilder = myRowIssueCache.collectIssueIds(structureChangedRows, true, new LongSetBuilder(tempSize));

    long linkTypeId = myParams.getLinkTypeId();

    LinkSet addedLinks = new LinkSet();
    LinkSet removedLinks = new LinkSet();

    boolean childIsLinkSource = myParams.getChildIsLinkSource();

    for (SyncEvent.Jira jiraChange : jiraChanges) {
      JiraChangeEvent event = jiraChange.getEvent();
      if (event instanceof LinkChangeEvent) {
        LinkChangeEvent linkEvent = (LinkChangeEvent) event;
        if (linkEvent.getLinkTypeId() == linkTypeId) {
          final long p;
          final long c;
          // Link direction maps to parentage: when the child is the link source the parent is the
          // destination, and the other way round.
          if (childIsLinkSource) {
            p = linkEvent.getDestinationId();
            c = linkEvent.getSourceId();
          } else {
            p = linkEvent.getSourceId();
            c = linkEvent.getDestinationId();
          }
          // An event with a zero end is ignored, and its issues are not counted as affected.
          if (p != 0 && c != 0) {
            affectedIssuesBuilder.add(p);
            affectedIssuesBuilder.add(c);

            // Events are applied in order, so the last one for a pair wins: a link created and
            // then deleted ends up only in removedLinks, and no pair is in both sets.
            if (linkEvent.getChangeType() == JiraChangeType.LINK_CREATED) {
              addedLinks.add(p, c);
              removedLinks.remove(p, c);
            } else if (linkEvent.getChangeType() == JiraChangeType.LINK_DELETED) {
              removedLinks.add(p, c);
              addedLinks.remove(p, c);
            }
          }
        }
      } else if (event instanceof IssueChangeEvent) {
        affectedIssuesBuilder.add(((IssueChangeEvent) event).getIssueId());
      }
    }

    LongListSet changedIssues = LongListSet.setFromSortedUniqueList(affectedIssuesBuilder.commitToArray());

    SyncChanges syncChanges = new SyncChanges(changedIssues, addedLinks, removedLinks);
    if (myDebug) {
      syncChanges.debug(mySLog);
    }
    return syncChanges;
  }

  /**
   * Applies structure events to {@link #myLinksGraph} and {@link #myChanges}:
   * <ul>
   * <li> links from the old parent of a moved or removed row are removed, links to the new parent are added </li>
   * <li> for primacy NONE, issues removed from the structure are collected </li>
   * </ul>
   * @return links removed by structure events, keyed by link pair
   */
  public LongObjMap<Link> applyStructureEvents(@Nullable IncrementalSyncData syncData) {
    if (syncData == null) {
      return LongCollections.emptyMap();
    }
    // With primacy LINKS the forest never changes links, so structure events are not applied.
    if (myParams.getPrimacy() == Primacy.LINKS) {
      return LongCollections.emptyMap();
    }

    mySLog.setPrefix("applyStructureEvents");
    LongObjHppcOpenHashMap<Link> removedLinksMap = new LongObjHppcOpenHashMap<>();

    // With structure as source of truth, a structure change overrides a Jira change to the same
    // pair; otherwise the Jira change is kept.
    boolean overrideJiraChanges = myParams.getSourceOfTruth() == SourceOfTruth.STRUCTURE;
    boolean removeLinkToRemovedChild = myParams.isExpandChild() || myParams.isUseAllLinks();

    List<LongIterable> removedRowsIts = Lists.newArrayList();
    int nRemovedRows = 0;

    for (SyncEvent.Structure se : syncData.getStructureEvents()) {
      for (HistoryEntry.Change change : se.getHistoryEntry().getChanges()) {
        Forest forest = change.getForest();
        // Removed rows are remembered because primacy NONE later needs the issues they held.
        if (change.getOperation() == HistoryEntry.Operation.REMOVE) {
          removedRowsIts.add(forest.getRows());
          nRemovedRows += forest.size();
        }
        // An end of the change counts only if its parent row holds an in-scope parent issue; an
        // empty path, meaning the top level, gives 0.
        long oldParent = scopeParent(StructureUtil.lastOrZero(change.getPathFrom()));
        long newParent = scopeParent(StructureUtil.lastOrZero(change.getPathTo()));
        if (oldParent == 0 && newParent == 0) {
          continue;
        }
        // Only the top rows of the changed sub-forest change parent; rows below them keep their
        // parents, so their links are untouched.
        for (IntIterator rootIdxIt : forest.getChildrenIndicesIterator(-1)) {
          long child = scopeChild(forest.getRow(rootIdxIt.value()));
          if (child == 0) {
            continue;
          }
          if (oldParent > 0) {
            long pair = LinkSet.pair(oldParent, child);
            if (overrideJiraChanges || !myChanges.isLinkAdded(pair)) {
                removeLinkViaStructureEvent(oldParent, child, pair, removeLinkToRemovedChild, change, removedLinksMap);
            }
          }
          // A row placed under a row of its own issue does not create a self-link.
          if (newParent > 0 && newParent != child) {
            long pair = LinkSet.pair(newParent, child);
            if (overrideJiraChanges || !myChanges.isLinkRemoved(pair)) {
              addLinkViaStructureEvent(newParent, child, pair, overrideJiraChanges, removedLinksMap);
            }
          }
        }
      }
    }
    // Removals are copied only after all events, because a later event that re-adds a pair deletes
    // it from removedLinksMap. Example: child c moved from A to B and back: the first event puts
    // A→c in the map and adds B→c; the second drops B→c from myAddedLinks and, re-adding A→c,
    // removes it from the map, so Jira sees no change.
    Iterator<Link> rlIt = removedLinksMap.valuesIterator();
    while (rlIt.hasNext()) {
      myRemovedLinks.add(rlIt.next());
    }

    // The cast holds because syncData is non-null here, so init chose SyncChanges.
    SyncChanges sc = (SyncChanges) myChanges;
    assert StructureUtil.isMutuallyExclusive(myAddedLinks.asPairs(), sc.myJiraRemovedLinks.asPairs()) &&
      StructureUtil.isMutuallyExclusive(removedLinksMap.keySet(), sc.myJiraAddedLinks.asPairs()) &&
      StructureUtil.isMutuallyExclusive(sc.myJiraAddedLinks.asPairs(), sc.myJiraRemovedLinks.asPairs()) &&
      StructureUtil.isMutuallyExclusive(myAddedLinks.asPairs(), removedLinksMap.keySet())
      : sc.myJiraAddedLinks + " " + sc.myJiraRemovedLinks + " " + myAddedLinks + " " + Iterators.toString(removedLinksMap.valuesIterator());

    assert myLinksGraph.assertInvariants() : myLinksGraph;

    // Only primacy NONE asks isRemovedFromStructure, so the removed issues are collected only
    // then.
    if (myParams.getPrimacy() == Primacy.NONE) {
      LongConcatIterator removedRows = new LongConcatIterator(removedRowsIts);
      LongSetBuilder removedIssues = new LongSetBuilder(Math.min(nRemovedRows, 1024));
      myRowIssueCache.collectIssueIds(removedRows, removedIssues);
      sc.setStructureRemovedIssues(removedIssues);
    }
    if (myDebug) {
      mySLog.debug("addedLinks", myAddedLinks);
      mySLog.debug("removedLinks", myRemovedLinks);
      mySLog.debug("removedLinksMap", removedLinksMap);
      myChanges.debug(mySLog);
    }
    return removedLinksMap;
  }

  private void addLinkViaStructureEvent(long newParent, long child, long pair, boolean overrideJiraChanges,
      LongObjHppcOpenHashMap<Link> removedLinksMap)
  {
    // A structure add cancels any Jira removal of the same pair.
    myChanges.undoLinkRemove(pair);
    // A pair that Jira also added is already in the graph, so only other pairs are inserted.
    if (!myChanges.isLinkAdded(pair)) {
      myLinksGraph.addLinkIfAbsent(new Link(newParent, child));
    } else {
      // the link was also added in Jira; with structure as the source of truth, that change is dropped
      if (overrideJiraChanges) {
        myChanges.undoLinkAdd(pair);
      }
    }
    // If this run already queued the pair for deletion, cancelling that is enough; otherwise the
    // pair is queued for creation.
    if (removedLinksMap.remove(pair) == null) {
      myAddedLinks.addPair(pair);
    }
  }

  private void removeLinkViaStructureEvent(long oldParent, long child, long pair, boolean removeLinkToRemovedChild,
      HistoryEntry.Change change, LongObjHppcOpenHashMap<Link> removedLinksMap)
  {
    // The pair leaves the graph and both added-link records even when the Jira link is kept below.
    Link link = myLinksGraph.remove(oldParent, child);
    myAddedLinks.removePair(pair);
    myChanges.undoLinkAdd(pair);
    if (link != null) {
      // keepLink is set only when a row was removed (not moved), removal of links to removed
      // children is off, and the child's issue no longer occurs in the structure; such a Jira link
      // survives although it has left the graph.
      boolean keepLink = false;
      if (!removeLinkToRemovedChild && change.getOperation() == HistoryEntry.Operation.REMOVE) { // pretend like the removed row still exists
        keepLink = !myStructureIssues.contains(child);
      }
      // A graph link without a Jira link (link.link null) was made in this run, so there is
      // nothing to delete.
      if (!keepLink && link.link != null) {
        removedLinksMap.put(pair, link);
      }
    }
  }

  /**
   * Returns the row's issue only when it may act as a link parent, else 0, so 0 means no link
   * through this end.
   */
  private long scopeParent(long row) {
    long issueId = myRowIssueCache.getIssueId(row);
    return myScopeIssues.parents.contains(issueId) ? issueId : 0;
  }

  private long scopeChild(long row) {
    long issueId = myRowIssueCache.getIssueId(row);
    return myScopeIssues.children.contains(issueId) ? issueId : 0;
  }

  /**
   * If two or more sibling rows correspond to the same issue, merge them into a single row.
   * A non-symlink row is preferred as the merge target.
   * @return <code>true</code> if any merge was applied (and thus the forest was changed)
   */
  public boolean mergeSiblingRowsForSameIssues(Forest forest) throws StructureException {
    boolean changed = false;
    mySLog.setPrefix("mergeSiblingRowsForSameIssues");
    if (myDebug) {
      mySLog.debug("forest", mySLog.forest(forest));
    }
    int n = forest.size();
    // One issue-to-row map per depth holds the issues seen so far among the current siblings at
    // that depth.
    List<LongLongHppcOpenHashMap> siblingIssuesByDepth = new ArrayList<>(4);
    int lastDepth = -1;
    for (int i = 0; i < n; i++) {
      int depth = forest.getDepth(i);
      // Descending to a deeper level starts a new sibling group there, so its map is created or
      // cleared; returning to a shallower level keeps that level's map. For depths 0, 1, 2, 1 the
      // second depth-1 row still sees the first depth-1 row's issue.
      if (depth > lastDepth) {
        if (siblingIssuesByDepth.size() <= depth) {
          siblingIssuesByDepth.add(new LongLongHppcOpenHashMap());
        } else {
          siblingIssuesByDepth.get(depth).clear();
        }
      }
      // Top-level rows are never merged.
      if (depth > 0) {
        long issue = myRowIssueCache.getIssueId(forest.getRow(i));
        // && binds tighter than ||: the issue must be in the links graph, or be both changed and
        // an in-scope child.
        if (issue != 0 && (myLinksGraph.contains(issue) || myChanges.isChanged(issue) && myScopeIssues.children.contains(issue))) {
          LongLongHppcOpenHashMap siblingIssues = siblingIssuesByDepth.get(depth);
          if (siblingIssues.containsKey(issue)) {
            // lget returns the value found by the containsKey call just above.
            long targetRow = siblingIssues.lget();
            long mergedRow = forest.getRow(i);
            // The non-symlink row is preferred as target: the two are swapped when the kept row is
            // a symlink and the current row is not.
            boolean curRowIsTarget = myRowIssueCache.isSymlink(targetRow) && !myRowIssueCache.isSymlink(mergedRow);
            if (curRowIsTarget) {
              long t = targetRow; targetRow = mergedRow; mergedRow = t;
            }
            // The merge goes through myUfs; indices here still refer to the forest passed in, so
            // the loop keeps walking that snapshot.
            SyncUtil.merge(myUfs, myRowManager, mergedRow, targetRow, true);
            changed = true;
            if (curRowIsTarget) {
              siblingIssues.put(issue, forest.getRow(i));
            }
            else {
              // The current row was merged away, so its subtree is skipped; lastDepth then keeps
              // this row's depth, so a following sibling reuses the same map.
              for (; (i + 1 < n) && (forest.getDepth(i + 1) > depth); i++); // skip this row's children
            }
          } else {
            siblingIssues.put(issue, forest.getRow(i));
          }
        }
      }
      lastDepth = depth;
    }
    return changed;
  }

  /**
   * Propagates the structure to the links: links implied by the forest but missing in the links graph are added,
   * links not reflected in the forest are removed. Does nothing for primacy LINKS.
   */
  private void syncOutScan(LongObjMap<Link> removedLinks) {
    if (myParams.getPrimacy() == Primacy.LINKS) {
      return;
    }
    mySLog.setPrefix("scan out");
    SyncOutScan scan = new SyncOutScan(removedLinks);
    // The scanner walks the base forest top down and calls SyncOutScan's visitor methods for each
    // row.
    ForestIssuesScanner.scanForestIssuesDown(myBaseForest.getForest(), myRowIssueCache, scan);
    assert scan.assertInvariants();

    // The scan's decisions are applied to the graph and recorded for creation.
    for (LongLongIterator pair : scan.myScanAddedLinks) {
      Link link = new Link(pair.left(), pair.right());
      myLinksGraph.add(link);
      myAddedLinks.add(link);
    }

    for (LongLongIterator pair : scan.myScanRemovedLinks) {
      // Removed pairs came from the graph, so the Link is present and carries the Jira link to
      // delete.
      Link link = myLinksGraph.remove(pair.left(), pair.right());
      assert link != null : pair.left() + " " + pair.right() + " " + myLinksGraph;
      myRemovedLinks.add(link);
    }

    // With Expand collectors the graph depends on what is reachable, so it is recollected after
    // removals; with all links it is left as is.
    if (!myRemovedLinks.isEmpty() && !myParams.isUseAllLinks()) {
      // re-collect links after removal
      mySLog.debug("linksGraph before recollect", myLinksGraph);
      myLinksGraph = myLinkCollector.collect(myLinksGraph);
    }

    if (myDebug) {
      scan.debug();
      mySLog.debug("addedLinks", myAddedLinks);
      mySLog.debug("removedLinks", myRemovedLinks);
      mySLog.debug("linksGraph", myLinksGraph);
    }
    assert myLinksGraph.assertInvariants();
  }

  /**
   * Scans the base forest, finding
   * <ul>
   *   <li> orphan issue locations (collected to {@link #myAllOrphans}) </li>
   *   <li> linked children missing under in-scope parent rows </li>
   * </ul>
   *
   * @return missing children grouped by parent, sorted by parent index
   */
  private List<MissingChildren> syncInScan(LongObjMap<Link> removedLinks) {
    mySLog.setPrefix("sync in");
    SyncInScan scan = new SyncInScan(removedLinks);
    ForestIssuesScanner.scanForestIssuesDown(myBaseForest.getForest(), myRowIssueCache, scan);
    if (myDebug) {
      scan.debug();
      mySLog.debug("allOrphans", debugPrintMap(myAllOrphans));
    }
    // Sorting by parent index makes missing children be added from the top of the forest down.
    return Lists.newArrayList(asSortedMap(scan.myMissingChildrenByParent).values());
  }

  public void addMissingChildren(List<MissingChildren> allMissingChildren) throws StructureException {
    if (allMissingChildren.isEmpty()) {
      return;
    }
    // One instance is reused; its moves and afterMap are not cleared between parents, so later
    // parents see moves scheduled earlier.
    AddMissingChildren addMissingChildren = new AddMissingChildren();
    for (MissingChildren missingChildren : allMissingChildren) {
      addMissingChildren.run(missingChildren);
      if (myDebug) {
        mySLog.debug("allOrphans", debugPrintMap(myAllOrphans));
        mySLog.debug("visitedParents", myVisitedParents);
      }

      ItemForestBuffer addedForest = addMissingChildren.addedForest;

      final LongLongMap rowReplacements;
      // With nothing to insert, scheduled moves still run, with an empty replacement map.
      if (addedForest.getForest().isEmpty()) {
        rowReplacements = LongLongMap.EMPTY;
      }
      else {
        // SyncUtil.add inserts the buffered rows under the parent row after the given row and
        // returns a map from the buffer's temporary row ids to the created rows, or null.
        rowReplacements = SyncUtil.add(myUfs, addedForest, missingChildren.rp, missingChildren.after);
      }

      // When insertion fails, the moves and loop markers scheduled for this parent are not
      // applied.
      if (rowReplacements != null) {
        moveOrphansAndInsertLoopMarkers(addMissingChildren.movedAddedRows, rowReplacements);
      }
    }
  }

  /**
   * Plans, for one parent row, the rows that supply its missing linked children: existing orphan
   * rows to move, new issue rows with their linked subtrees, and loop markers where a child
   * already sits above. New rows go into addedForest, while moves and deferred loop markers go
   * into movedAddedRows to be replayed once the new rows exist.
   */
  private class AddMissingChildren {
    ItemForestBuffer addedForest = itemForestBuf;
    /**
     * Triples of (row to move or loop-marker target, under row, after row); non-positive values
     * are temporary ids of buffered rows, resolved through the replacements that SyncUtil.add
     * returns.
     */
    LongParallelList movedAddedRows = new LongParallelList(new LongArray(), 3);
    /**
     * Issue to row for each row above the current insertion point, used to spot an issue that
     * would appear under itself.
     */
    LongLongHppcOpenHashMap ancestorsByIssue = new LongLongHppcOpenHashMap();
    /**
     * Planned parent index for each base-forest index scheduled to move, where -1 means the top
     * level; parent() and isAncestor read it so ancestry reflects planned moves.
     */
    IntIntHppcOpenHashMap moves = new IntIntHppcOpenHashMap();
    /**
     * Maps a row to the row that bubble scheduled right after it, so several rows bubbled after
     * the same row form a chain.
     */
    LongLongHppcOpenHashMap afterMap = new LongLongHppcOpenHashMap();

    public void run(MissingChildren mc) {
      if (myDebug) {
        mySLog.debug(mc);
      }

      addedForest.clear();
      movedAddedRows.clear();
      ancestorsByIssue.clear();
      int mi = -1;
      // Walks up from the parent, recording the issues of fixed ancestors, until the first
      // ancestor that may be moved; its index becomes mi.
      for (int pi = mc.pi; pi >= 0;) {
        int ppi = parent(pi);
        long row = myBaseForest.row(pi);
        long issue = myRowIssueCache.getIssueId(row);
        // If the parent's issue already occurs among the fixed ancestors above it, nothing is
        // added under this parent.
        if (pi < mc.pi && issue == mc.p) {
          return;
        }
        if (canBeMoved(pi, issue, ppi)) {
          mi = pi;
          break;
        }
        ancestorsByIssue.put(issue, row);
        pi = ppi;
      }

      // Depth 0 is relative to addedForest: the new rows are direct children of the parent row.
      run(mc.p, mc.rp, mc.pi, mc.after, mc.children, 0, mi);

      if (myDebug) {
        mySLog.debug("moves",  moves);
        mySLog.debug("afterMap", afterMap);
        mySLog.debug("movedAddedRows", Util.longParallelListToString(movedAddedRows));
      }
    }

    private void run(long p, long rp, int pi, long after, LongArray missingChildren, int depth, int mi) {
      for (LongIterator missingChildIt : missingChildren) {
        long missingChild = missingChildIt.value();
        // A missing child already on the path would form a loop, so a loop marker pointing at that
        // ancestor row is added instead.
        if (ancestorsByIssue.containsKey(missingChild)) {
          after = insertLoopMarker(ancestorsByIssue.lget(), rp, after, depth);
        }
        else {
          IntArray orphans = myAllOrphans.get(missingChild);
          // An existing orphan row of the issue is preferred over a new row; a new row is inserted
          // only when no orphan fits.
          int oiIdx = findOrphanIdxIdx(orphans, pi, mi, missingChild);
          if (oiIdx >= 0) {
            after = moveOrphan(missingChild, orphans, oiIdx, pi, rp, after);
          }
          else {
            after = insertIssue(missingChild, depth, pi, mi);
          }
        }
      }

      // p is 0 for the top-level call from processMissingParents, which is not recorded.
      if (p > 0) {
        myVisitedParents.add(p);
      }
    }

    private long insertLoopMarker(long target, long under, long after, int depth) {
      // A positive target is an existing row, so the marker goes into the buffer now. A
      // non-positive target is a buffered row whose real id is known only after SyncUtil.add, so
      // the marker is deferred to movedAddedRows and the after row is not advanced.
      if (target > 0) {
        return addedForest.add(CoreIdentities.loopMarker(target), depth);
      }
      else {
        longTripleBuf[0] = target;
        longTripleBuf[1] = under;
        longTripleBuf[2] = after;
        movedAddedRows.add(longTripleBuf);
      }
      return after;
    }

    private long insertIssue(long issue, int depth, int pi, int mi) {
      long fakeRowId = addedForest.add(CoreIdentities.issue(issue), depth);
      // The children go into the shared longArrayBuf; the copy passed to the recursive call keeps
      // them from being overwritten there.
      LongArray children = longArrayBuf;
      myLinksGraph.getChildren(issue, children);
      if (!children.isEmpty()) {
        // The new row counts as an ancestor only while its own subtree is built, and is taken out
        // again so its siblings do not treat the issue as a loop.
        long expunged = ancestorsByIssue.put(issue, fakeRowId);
        assert expunged == 0 : issue + " " + expunged + " pi: " + pi;
        run(issue, fakeRowId, pi, 0, LongArray.copy(children), depth + 1, mi);
        ancestorsByIssue.remove(issue);
      }
      return fakeRowId;
    }

    /**
     * Returns a position in the orphans array, not a forest index, or -1.
     */
    private int findOrphanIdxIdx(IntArray orphans, int pi, int mi, long missingChild) {
      if (orphans != null && !orphans.isEmpty()) {
        int oiIdx = -1;
        // coii is where pi falls among the sorted orphan indices.
        int coii = orphans.binarySearch(pi);
        if (coii < 0) {
          coii = -coii - 1;
        }
        int n = orphans.size();
        // d runs 0, 1, -1, 2, -2 and so on, so candidates nearest to pi are tried first, the next
        // larger one first; the loop ends when both sides are exhausted. Example: orphans [3, 10,
        // 20] and pi 12 give coii 2, so it tries 20, then 10, then 3.
        for (int d = 0; d > 0 ? coii + d < n || coii - d >= 0 : coii + d >= 0 || coii - d + 1 < n; d = d > 0 ? -d : -d + 1) {
          int oii = coii + d;
          // An orphan that is an ancestor of pi cannot be moved under pi without creating a cycle.
          if (oii >= 0 && oii < n && !isAncestor(orphans.get(oii), pi, myBaseForest, moves)) {
            oiIdx = oii;
            break;
          }
        }
        // When every orphan is an ancestor of pi, the movable ancestor mi is moved aside so one of
        // them can be used.
        if (oiIdx < 0 && mi >= 0) {
          oiIdx = findAncestorOrphanIdxAndBubble(orphans, mi);
        }
        if (myDebug && oiIdx < 0) {
          mySLog.debug("all orphans for missing child", mySLog.issue(missingChild), "are unsuitable");
        }
        return oiIdx;
      }
      return -1;
    }

    private int findAncestorOrphanIdxAndBubble(IntList orphans, int mi) {
      // Takes the orphan with the largest index, skipping it if it is the movable ancestor itself;
      // returns -1 when none remains.
      int oiIdx = orphans.size() - 1;
      int oi = orphans.get(oiIdx);
      if (oi == mi) {
        if (--oiIdx < 0) {
          return oiIdx;
        }
        oi = orphans.get(oiIdx);
      }
      int ai = oi, ui;
      // ai rises through the orphan's ancestors whose issues are in-scope parents; ui ends at the
      // first ancestor that is not, or at -1 at the top.
      for (ui = parent(oi); ui >= 0; ui = parent(ui)) {
        long u = myRowIssueCache.getIssueId(myBaseForest.row(ui));
        if (u == 0 || !myScopeIssues.parents.contains(u)) {
          break;
        }
        ai = ui;
      }
      // The movable ancestor mi is scheduled under ui right after ai, beside that chain of
      // in-scope parents.
      bubble(mi, ui, ai);
      return oiIdx;
    }

    private void bubble(int movedIdx, int underIdx, int afterIdx) {
      long movedRow = myBaseForest.row(movedIdx);
      long underRow = underIdx < 0 ? 0 : myBaseForest.row(underIdx);
      long afterRow = afterIdx < 0 ? 0 : myBaseForest.row(afterIdx);
      assert afterRow != 0 : movedIdx + " " + underIdx;
      // Follows the chain so a row bubbled after a row that already has one goes after the last of
      // them: with A already after X, B goes after A, and afterMap then maps A to B.
      for (; afterRow != 0 && afterMap.containsKey(afterRow); afterRow = afterMap.lget());
      scheduleMove(movedIdx, underIdx, movedRow, underRow, afterRow);
      if (afterRow != 0) {
        afterMap.put(afterRow, movedRow);
      }

      // If the moved row is a recorded orphan location and its issue has no parent links, it stops
      // being tracked as an orphan.
      long movedIssue = myRowIssueCache.getIssueId(movedRow);
      int movedOrphanIdxIdx = myAllOrphans.containsKey(movedIssue) ? myAllOrphans.lget().binarySearch(movedIdx) : -1;
      if (movedOrphanIdxIdx >= 0 && myLinksGraph.getParentLinks(movedIssue).isEmpty()) { // update myAllOrphans
        IntArray orphans = myAllOrphans.lget();
        orphans.removeAt(movedOrphanIdxIdx);
        if (orphans.isEmpty()) {
          myAllOrphans.remove(movedIssue);
        }
      }
    }

    private void scheduleMove(int movedIdx, int underIdx, long movedRow, long underRow, long afterRow) {
      longTripleBuf[0] = movedRow;
      longTripleBuf[1] = underRow;
      longTripleBuf[2] = afterRow;
      movedAddedRows.add(longTripleBuf);
      moves.put(movedIdx, underIdx);
    }

    /**
     * A row may move when its issue is not an in-scope child, when it is a recorded orphan, or
     * when its parent row (none at the top) is not an in-scope parent, so no link holds it in
     * place.
     */
    private boolean canBeMoved(int idx, long issue, int pi) {
      if (issue == 0 || !myScopeIssues.children.contains(issue)) {
        return true;
      } else if (isOrphan(issue, idx)) {
        return true;
      } else {
        long parent = pi < 0 ? 0 : myRowIssueCache.getIssueId(myBaseForest.row(pi));
        return parent == 0 || !myScopeIssues.parents.contains(parent);
      }
    }

    private int parent(int i) {
      if (moves.containsKey(i)) {
        return moves.lget();
      } else {
        return myBaseForest.parent(i);
      }
    }

    /**
     * Returns the moved orphan row, which becomes the after row for the next child.
     */
    private long moveOrphan(long orphanIssue, IntArray orphans, int oiIdx, int underIdx, long underRow, long afterRow) {
      int orphanIdx = orphans.get(oiIdx);
      long orphanRow = myBaseForest.row(orphanIdx);
      // Rows that bubble gave followers are not expected as the after row here.
      assert !afterMap.containsKey(afterRow) : "bubble target cannot have missing children! " + afterRow + " " + afterMap + " " + myRowManager.getRow(underRow);
      scheduleMove(orphanIdx, underIdx, orphanRow, underRow, afterRow);
      // The orphan is used up; an issue with no locations left leaves myAllOrphans, which keeps
      // isOrphan correct.
      orphans.removeAt(oiIdx);
      if (orphans.isEmpty()) {
        myAllOrphans.remove(orphanIssue);
      }
      return orphanRow;
    }
  }

  /**
   * Replays movedAddedRows in order. Consecutive moves under the same row, each after the
   * previously moved row, are sent as one SyncUtil.move, and loop markers are added one at a time.
   */
  private void moveOrphansAndInsertLoopMarkers(LongParallelList movedAddedRows, LongLongMap rowReplacements) throws StructureException {

    if (myDebug) {
      mySLog.debug("moailm movedAddedRows", Util.longParallelListToString(movedAddedRows));
      mySLog.debug("moailm rowReplacements", rowReplacements);
    }

    long[] moveAddBuf = longTripleBuf;
    ItemForestBuffer addForestBuf = itemForestBuf;
    LongLongHppcOpenHashMap afterFixups = new LongLongHppcOpenHashMap();

    LongArray movedRows = longArrayBuf;
    movedRows.clear();
    long lastUnderRow = -1;
    long lastUnderMoveAfter = -1;

    LongParallelList.Iterator i = movedAddedRows.iterator(0);
    while (i.hasNext()) {
      i.next(moveAddBuf);
      long movedRow = moveAddBuf[0];
      long underRow = moveAddBuf[1];
      long afterRow = moveAddBuf[2];
      // A non-positive under row is a row just added, mapped to its real id.
      if (underRow < 0) {
        underRow = rowReplacements.get(underRow);
      }
      final long realAfterRow;
      // afterFixups redirects an after row that a failed move or a new loop marker displaced. When
      // after is 0, meaning the first position, the key is -underRow-1, which never collides with
      // a positive row id or 0; under row 42 gives -43.
      if (!afterFixups.isEmpty() && (afterFixups.containsKey(afterRow) || afterRow == 0 && afterFixups.containsKey(-underRow-1))) {
        realAfterRow = afterFixups.remove(afterRow == 0 ? -underRow - 1 : afterRow);
      }
      else {
        realAfterRow = afterRow > 0 ? afterRow : rowReplacements.get(afterRow);
      }
      assert realAfterRow >= 0 : realAfterRow + " " + Arrays.toString(moveAddBuf) + " " + afterFixups + " " + rowReplacements;
      // The pending batch is flushed when this entry is a loop marker, has another under row, or
      // does not follow the last moved row.
      if (movedRow < 0 || underRow != lastUnderRow || movedRows.isEmpty() || realAfterRow != movedRows.getLast(0)) {
        if (!movedRows.isEmpty()) {
          moveSuccess[0] = true;
          SyncUtil.move(myUfs, movedRows, lastUnderRow, lastUnderMoveAfter, moveSuccess);
          if (!moveSuccess[0]) {
            // After a failed batch, later entries that name its last row as their after row get
            // this entry's after row instead.
            afterFixups.put(movedRows.getLast(0), realAfterRow);
          }
        }
        movedRows.clear();
        lastUnderRow = underRow;
        lastUnderMoveAfter = realAfterRow;
      }
      if (movedRow > 0) {
        movedRows.add(movedRow);
      } else {
        // The marker's target is a just-added row, resolved through rowReplacements; the created
        // marker then becomes the after row for the next entry at the same position.
        long referredRow = rowReplacements.get(movedRow);
        addForestBuf.clear();
        addForestBuf.add(CoreIdentities.loopMarker(referredRow));
        LongLongMap rr = SyncUtil.add(myUfs, addForestBuf, underRow, realAfterRow);
        if (rr != null) {
          long createdRow = rr.valuesIterator().nextValue();
          long key = afterRow == 0 ? -underRow-1 : afterRow;
          afterFixups.put(key, createdRow);
        }
      }
    }

    // Flushes the last batch.
    if (!movedRows.isEmpty()) {
      SyncUtil.move(myUfs, movedRows, lastUnderRow, lastUnderMoveAfter, moveSuccess);
    }
  }


  /**
   * <ul>
   *   <li> insert issues otherwise unaccounted for (linked parents that are neither in the structure nor visited) </li>
   *   <li> for primacy STRUCTURE, and for NONE if the root was removed from the structure, remove all links reachable from the root </li>
   * </ul>
   * Warning: will mutate myLinksGraph by removing links.
   */
  public void processMissingParents() throws StructureException {
    mySLog.setPrefix("processMissingParents");
    // Link parents that are neither in the forest nor visited while adding missing children are
    // the candidates.
    LongChainHashSet missingParents = LongChainHashSet.createFrom(myLinksGraph.getAllParents());
    missingParents.removeAll(myStructureIssues);
    missingParents.removeAll(myVisitedParents);
    LongArray roots = myLinksGraph.findRoots(missingParents);

    if (myDebug) {
      mySLog.debug("missingParents", mySLog.issues(missingParents));
      mySLog.debug("roots", mySLog.issues(roots));
    }

    if (roots.isEmpty()) {
      return;
    }

    final Primacy primacy = myParams.getPrimacy();
    // With primacy other than LINKS, a root whose links the structure should drop (primacy
    // STRUCTURE, or a NONE root removed from the structure) has every reachable link removed
    // instead of being inserted.
    if (primacy != Primacy.LINKS) {
      LongOpenHashSet visited = new LongOpenHashSet();
      // missingParents is reused to collect the parents of Jira-added links that
      // removeAllReachableLinks keeps; those may become new roots.
      missingParents.clear();
      for (WritableLongListIterator root : roots.write()) {
        if ((primacy == Primacy.STRUCTURE || myChanges.isRemovedFromStructure(root.value()))) {
          assert myParams.isUseAllLinks();
          removeAllReachableLinks(myLinksGraph, root.value(), visited, missingParents);
          root.remove();
        }
      }
      if (myDebug) {
        mySLog.debug("linksGraph", myLinksGraph);
        mySLog.debug("roots", mySLog.issues(roots));
      }
      assert myLinksGraph.assertInvariants();
      if (!missingParents.isEmpty()) {
        roots.merge(myLinksGraph.findRoots(missingParents));
      }
    }

    if (!roots.isEmpty()) {
      assert primacy == Primacy.LINKS || primacy == Primacy.NONE;
      int pi = -1;
      // New roots go at the top level, after the forest's last top-level row.
      long after = myBaseForest.getForest().getLastChild(0);
      // Index -1 and parent 0 make run skip the ancestor walk, so no ancestor may be moved.
      addMissingChildren(Collections.singletonList(new MissingChildren(0, 0, pi, after, roots)));
    }
  }

  /**
   * Warning: will alter {@code linksGraph} by removing links.
   * <ul>
   *   <li> removed links that were added during this run are dropped from {@link #myAddedLinks}, others are added to {@link #myRemovedLinks}. </li>
   *   <li> if a link has been added since last sync and the source of truth is jira, then it is just not removed; its parent is added to missingParents instead </li>
   * </ul>
   */
  private void removeAllReachableLinks(final LinksGraph linksGraph, long start, WritableLongSet visited,
      LongCollector missingParents) {
    if (myDebug) {
      mySLog.debug("removeAllReachableLinks", mySLog.issue(start));
    }
    // Breadth-first walk over child links from start; visited is shared across roots, so each
    // issue's links are handled once.
    LongCyclicQueue toVisit = new LongCyclicQueue();
    toVisit.add(start);
    boolean keepAddedLink = myParams.getSourceOfTruth() == SourceOfTruth.JIRA;
    while (!toVisit.isEmpty()) {
      long issue = toVisit.removeFirst();
      visited.add(issue);
      // Copied because the loop removes links from the graph.
      for (Link link : new ArrayList<>(linksGraph.getChildLinks(issue))) {
        // With Jira as source of truth, a link that Jira added is kept, and the walk does not
        // descend through it.
        if (keepAddedLink && myChanges.isLinkAdded(link)) {
          missingParents.add(link.parent);
        }
        else {
          // A link created in this run only needs cancelling; an older one is queued for deletion
          // in Jira.
          if (myAddedLinks.contains(link)) {
            myAddedLinks.remove(link);
          }
          else {
            myRemovedLinks.add(link);
          }
          linksGraph.remove(link);
          if (!visited.contains(link.child)) {
            toVisit.add(link.child);
          }
        }
      }
    }
  }


  /** Merges orphan rows with non-orphan rows of the same issue and applies the orphan action to the remaining orphans */
  public void processOrphans() throws StructureException {
    if (myAllOrphans.isEmpty()) {
      return;
    }

    mySLog.setPrefix("processOrphans");

    // Both maps hold forest indices per issue, but of the live forest read below, not of the base
    // forest.
    LongObjHppcOpenHashMap<IntArray> orphans = new LongObjHppcOpenHashMap<>();
    LongObjHppcOpenHashMap<IntArray> nonOrphans = LongObjHppcOpenHashMap.createForAdd(orphans.size());

    Forest forest = myUfs.getLatest().getForest();
    if (myDebug) {
      mySLog.debug("forest", mySLog.forest(forest));
    }

    int n = forest.size();
    for (int i = 0; i < n; i++) {
      long row = forest.getRow(i);
      long issue = myRowIssueCache.getIssueId(row);
      if (issue == 0 || !myAllOrphans.containsKey(issue)) {
        continue;
      }
      boolean orphanRow = false;
      // A row is an orphan if it has the same row id as the base-forest row at one of the recorded
      // orphan indices.
      for (IntIterator oiIt : myAllOrphans.lget()) {
        if (row == myBaseForest.row(oiIt.value())) {
          orphanRow = true;
          break;
        }
      }
      add(orphanRow ? orphans : nonOrphans, issue, i);
    }
    LongObjMap<IntArray> orphansSorted = asSortedMap(orphans);

    if (myDebug) {
      mySLog.debug("orphans", debugPrintMap(orphansSorted));
      mySLog.debug("nonOrphans", debugPrintMap(nonOrphans));
    }

    LongLongHppcOpenHashMap mergedRows = new LongLongHppcOpenHashMap();
    // Orphans are first merged into a nearby non-orphan row of the same issue, and the orphan
    // action applies only to those left; a second pass then retries merging them, with mergedRows
    // carrying earlier targets.
    mergeOrphansWithNonOrphans(orphansSorted, nonOrphans, forest, mergedRows);
    applyOrphanAction(forest, orphansSorted);
    mergeOrphansWithNonOrphans(orphansSorted, nonOrphans, forest, mergedRows);

  }

  private void mergeOrphansWithNonOrphans(LongObjMap<IntArray> orphansSorted, LongObjMap<IntArray> nonOrphans,
      Forest forest, LongLongHppcOpenHashMap mergedRows) throws StructureException
  {
    for (LongObjIterator<IntArray> orphanIt : orphansSorted) {
      long orphanIssue = orphanIt.left();
      IntArray ois = orphanIt.right();
      if (ois.isEmpty()) {
        continue;
      }
      IntArray nis = nonOrphans.get(orphanIssue);
      if (nis != null) {
        mergeOrphansWithNonOrphans(forest, ois, nis, mergedRows);
      }
    }

    if (myDebug) {
      mySLog.debug("orphans", debugPrintMap(orphansSorted));
    }
  }

  private void mergeOrphansWithNonOrphans(Forest forest, IntArray ois, IntArray nis, LongLongHppcOpenHashMap mergedRows)
      throws StructureException
  {
    int n = forest.size();
    IntArray unmerged = intArrayBuf;
    unmerged.clear();
    // Walks both sorted index lists together so that, for each orphan oi, nis[nii-1] is the
    // nearest non-orphan before it and nis[nii] the nearest after it.
    for (int oii = 0, oin = ois.size(), nii = -1, nin = nis.size(), oiiNextN = 0; oii < oin; oii++) {
      // oiiNextN is how many orphans lie before nis[nii]; binarySearch finds no match because a
      // row is either an orphan or not. Example: ois [2, 7, 9] and nis [5]: for 2, nii is 0 and
      // oiiNextN 1; for 7, nii is 1 (past the end) and oiiNextN 3.
      while (oiiNextN <= oii && nii < nin) {
        nii++;
        // past the last non-orphan, all remaining orphans are before the "next" one
        oiiNextN = nii < nin ? -ois.binarySearch(nis.get(nii), oiiNextN, oin) - 1 : oin;
        assert oiiNextN >= 0 : ois + " " + nis;
      }
      int oi = ois.get(oii);
      // Missing neighbours become oi-n or oi+n, which are at least as far as any real index, so a
      // real neighbour is chosen whenever one exists.
      int niCur = nii >= 1 ? nis.get(nii - 1) : oi - n;
      int niNext = nii < nin ? nis.get(nii) : oi + n;
      assert niCur <= oi && oi < niNext : oii + " " + nii + " " + ois + " " + nis;

      // The closer neighbour wins, and on a tie the earlier one; in the example above, orphans 2
      // and 7 both pick index 5.
      int ni = oi - niCur <= niNext - oi ? niCur : niNext;
      assert ni >= 0 && ni < n : oii + " " + nii + " " + ois + " " + nis;

      long ro = forest.getRow(oi);
      if (mergeOrphanWithNonOrphan(forest, ro, ni, mergedRows)) {
        continue;
      }
      boolean merged = false;
      // If that merge failed, the other non-orphans are tried outward from the chosen one,
      // alternating sides and skipping those inside the orphan's subtree.
      if (nin > 1) {
        int oSubtreeEnd = forest.getSubtreeEnd(oi);
        int nii0 = ni == niCur ? nii - 1 : nii;
        for (int d = 1; d > 0 ? nii0 + d < nin || nii0 - d >= 0 : nii0 + d >= 0 || nii0 - d + 1 < nin; d = d > 0 ? -d : -d + 1) {
          int nii1 = nii0 + d;
          if (nii1 < 0 || nii1 >= nin) {
            continue;
          }
          ni = nis.get(nii1);
          if (ni < oi || ni >= oSubtreeEnd) {
            if (mergeOrphanWithNonOrphan(forest, ro, ni, mergedRows)) {
              merged = true;
              break;
            }
          }
        }
      }
      if (!merged) {
        unmerged.add(oi);
      }
    }
    // ois keeps only the orphans still unmerged; intArrayBuf's content is copied back into it.
    ois.clear();
    ois.addAll(unmerged);
  }

  private boolean mergeOrphanWithNonOrphan(Forest forest, long ro, int ni, LongLongHppcOpenHashMap mergedRows)
      throws StructureException
  {
    long rn = forest.getRow(ni);
    // A non-orphan row already merged away is replaced by the row it was merged into.
    if (mergedRows.containsKey(rn)) {
      rn = mergedRows.lget();
    }
    // The returned flag tells the caller whether this orphan counts as merged.
    return SyncUtil.merge(myUfs, myRowManager, ro, rn, true, true, mergedRows);
  }

  private void applyOrphanAction(Forest forest, LongObjMap<IntArray> orphans) throws StructureException {
    mySLog.pushPrefix("applyOrphanAction");

    LongOpenHashSet orphanRows = LongOpenHashSet.createForAdd(orphans.size());
    for (IntArray ois : orphans.values()) {
      // Orphan rows are taken by index from the forest that processOrphans read; the scan below
      // uses the live forest and matches them by row id.
      orphanRows.addAll(forest.getRows().get(ois));
    }
    if (orphanRows.isEmpty()) {
      return;
    }
    OrphanActionsCollector orphanActionsCollector = new OrphanActionsCollector(orphanRows);

    myUfs.getLatest().getForest().scanDownwards(orphanActionsCollector);
    // Moves are grouped by under row, then by after row, so each group is one SyncUtil.move.
    for (LongObjIterator<? extends LongObjMap<? extends LongList>> underMoves : orphanActionsCollector.getMoves()) {
      long under = underMoves.left();
      for (LongObjIterator<? extends LongList> afterMoves : underMoves.right()) {
        long after = afterMoves.left();
        LongList rows = afterMoves.right();
        SyncUtil.move(myUfs, rows, under, after, moveSuccess);
      }
    }
    SyncUtil.remove(myUfs, orphanActionsCollector.getRowsToRemove());

    mySLog.popPrefix();
  }

  /**
   * Scans the live forest and decides what happens to each orphan row. With action REMOVE, an
   * orphan directly under an in-scope parent whose issue is not itself a link parent is queued for
   * removal, and rows in its subtree that should stay are collected to be moved out. Other orphans
   * are moved ("bubbled") to just after the chain of in-scope parent rows above them.
   */
  private class OrphanActionsCollector implements ForestScanner {
    /**
     * Orphan rows not yet met; rows are taken out as they are met, and once it is empty the scan
     * can stop.
     */
    private final WritableLongSet myOrphanRows;
    private final boolean myAttemptRemove = myParams.getOrphanAction() == OrphanAction.REMOVE;
    private final LongObjHppcOpenHashMap<LongObjListMap<LongArray>> myMoves = new LongObjHppcOpenHashMap<>();
    private final LongArray myRowsToRemove = new LongArray();
    private long myBubbleUnder;
    private long myBubbleAfter;
    /**
     * Depth of the removed orphan whose subtree is being scanned, or -1 outside any.
     */
    private int myRemovedRootDepth = -1;
    private final LongArray myRowsToBubble = new LongArray();
    private long myRemovedRootBubbleUnder = 0;
    private long myRemovedRootBubbleAfter = 0;

    public OrphanActionsCollector(WritableLongSet orphanRows) {
      myOrphanRows = orphanRows;
    }

    @Override
    public void acceptRow(@NotNull ForestScanControl control, long row) {
      // A row at or above the removed root's depth ends that subtree.
      if (control.getDepth() <= myRemovedRootDepth) {
        exitedRemovedRootSubtree(control);
      }
      if (myOrphanRows.exclude(row)) {
        if (myAttemptRemove && canRemove(row, control)) {
          // An orphan inside a removed subtree is removed with its root, not on its own.
          if (myRemovedRootDepth < 0) {
            myRowsToRemove.add(row);
            myRemovedRootDepth = control.getDepth();
            myRowsToBubble.clear();
            findBubbleTarget(control);
            myRemovedRootBubbleUnder = myBubbleUnder;
            myRemovedRootBubbleAfter = myBubbleAfter;
          }
        }
        else {
          if (myRemovedRootDepth < 0) {
            findBubbleTarget(control);
            // No move is needed when the bubble target is already the current parent.
            if (myBubbleUnder != control.getParent()) {
              addMove(row, myBubbleUnder, myBubbleAfter);
            }
          }
          else {
            // Non-removable orphans inside a removed subtree are moved to the removed root's
            // bubble target.
            myRowsToBubble.add(row);
          }
        }
        // Inside a removed subtree the scan goes on, since rows may still need rescuing;
        // exitedRemovedRootSubtree cancels it later.
        if (myRemovedRootDepth < 0 && myOrphanRows.isEmpty()) {
          control.cancel();
        }
      }
      else if (myRemovedRootDepth >= 0) {
        if (shouldRescueNonOrphanFromRemovedSubtree(control, row)) {
            myRowsToBubble.add(row);
        }
      }
      // A subtree that runs to the end of the forest is never followed by a shallower row, so it
      // is closed here.
      if (myRemovedRootDepth >= 0 && control.getIndex() == control.getForest().size() - 1) { // end of forest
        exitedRemovedRootSubtree(control);
      }
    }

    private void exitedRemovedRootSubtree(@NotNull ForestScanControl control) {
      myRemovedRootDepth = -1;
      if (!myRowsToBubble.isEmpty()) {
        addMove(myRowsToBubble, myRemovedRootBubbleUnder, myRemovedRootBubbleAfter);
      }
      if (myOrphanRows.isEmpty()) {
        control.cancel();
      }
    }

    private boolean canRemove(long row, @NotNull ForestScanControl control) {
      // Only an orphan directly under an in-scope parent issue, whose own issue is not a link
      // parent, can be removed.
      long parentIssue = control.getParent() == 0 ? 0 : myRowIssueCache.getIssueId(control.getParent());
      if (parentIssue != 0 && myScopeIssues.parents.contains(parentIssue)) {
        long issue = myRowIssueCache.getIssueId(row);
        if (myLinksGraph.getAllParents().contains(issue)) {
          return false;
        }
        return true;
      }
      else {
        return false;
      }
    }

    private void findBubbleTarget(ForestScanControl control) {
      Forest forest = control.getForest();
      IntList pis = control.getParentPathIndexes();
      long under = 0;
      long after = 0;
      // Walks the parent path from its last entry, the nearest parent, upward, skipping rows of
      // in-scope parent issues. Example: root R not in scope, with A and B in scope and the orphan
      // under B: after becomes B, then A, and under becomes R, so the orphan goes under R right
      // after A. If every ancestor is in scope, under is 0, the top level.
      for (int pii = pis.size() - 1; pii >= 0; pii--) {
        int pi = pis.get(pii);
        long rp = forest.getRow(pi);
        long issue = myRowIssueCache.getIssueId(rp);
        if (issue == 0 || !myScopeIssues.parents.contains(issue)) {
          under = rp;
          break;
        }
        after = rp;
      }
      myBubbleUnder = under;
      myBubbleAfter = after;
    }

    private void addMove(long row, long under, long after) {
      // longArrayBuf is reused; the list is copied when stored.
      longArrayBuf.clear();
      longArrayBuf.add(row);
      addMove(longArrayBuf, under, after);
    }

    private void addMove(LongList rows, long under, long after) {
      if (myMoves.containsKey(under)) {
        LongObjListMap<LongArray> afterMap = myMoves.lget();
        LongArray movedRows = afterMap.get(after);
        if (movedRows != null) {
          movedRows.addAll(rows);
        }
        else {
          afterMap.put(after, LongArray.copy(rows));
        }
      }
      else {
        LongObjListMap<LongArray> afterMap = new LongObjListMap<>();
        afterMap.put(after, LongArray.copy(rows));
        myMoves.put(under, afterMap);
      }
    }

    /**
     * A row in a removed subtree is rescued when its issue is an in-scope parent, its parent row
     * is not a non-orphan scope row, and at least one of its children is.
     */
    private boolean shouldRescueNonOrphanFromRemovedSubtree(@NotNull ForestScanControl control, long row) {
      long issue = myRowIssueCache.getIssueId(row);
      boolean nonOrphanScopeIssue = issue != 0 && myScopeIssues.parents.contains(issue);
      if (nonOrphanScopeIssue && !isNonOrphanScopeIssue(control.getParent())) {
        Forest forest = control.getForest();
        for (IntIterator ci : forest.getChildrenIndicesIterator(control.getIndex())) {
          if (isNonOrphanScopeIssue(forest.getRow(ci.value()))) {
            return true;
          }
        }
      }
      return false;
    }

    private boolean isNonOrphanScopeIssue(long row) {
      long issue = myRowIssueCache.getIssueId(row);
      return issue != 0 && !myOrphanRows.contains(row) && myScopeIssues.parents.contains(issue);
    }

    public LongObjMap<? extends LongObjMap<? extends LongList>> getMoves() {
      return myMoves;
    }

    public LongArray getRowsToRemove() {
      return myRowsToRemove;
    }
  }

  /**
   * Makes sure an issue does not occur under itself: duplicate rows of an ancestor's issue are merged into the ancestor
   * and replaced with loop markers; loop markers without such an ancestor are converted into issue rows.
   */
  public void enforceLoopInvariant() throws StructureException {
    // An incremental sync with no changes has no loops to resolve.
    if (!myChanges.hasAnyChanges()) {
      return;
    }
    mySLog.setPrefix("enforceLoopInvariant");

    Forest forest = myUfs.getLatest().getForest();
    if (myDebug) {
      mySLog.debug("forest", mySLog.forest(forest));
    }
    int n = forest.size();
    LongLongHppcOpenHashMap parentIssueToRow = new LongLongHppcOpenHashMap();
    LongArray parentIssuesStack = new LongArray();  // stack of parent issues above i (0 where the issue is not its first occurrence on the path)
    LongArray parentRowsStack = new LongArray();  // stack of parent rows above i
    int mergedRowDepth = -1;
    LongLongHppcOpenHashMap mergedRows = new LongLongHppcOpenHashMap();
    LongParallelList addedLoopMarkers = new LongParallelList(new LongArray(), 3);
    for (int i = 0; i < n; i++) {
      int depth = forest.getDepth(i);
      // Stack entry j belongs to the ancestor at depth j, so entries at or below the current depth
      // are popped and their issue mappings dropped.
      for (int j = parentIssuesStack.size() - 1; j >= depth; j--) {
        long issue = parentIssuesStack.removeAt(j);
        if (issue != 0) {
          parentIssueToRow.remove(issue);
        }
        parentRowsStack.removeAt(j);
      }
      boolean hasChildren = i + 1 < n && forest.getDepth(i + 1) > depth;
      // Leaving the subtree of a row merged earlier.
      if (depth <= mergedRowDepth) {
        mergedRowDepth = -1;
      }
      long row = forest.getRow(i);
      long issue = myRowIssueCache.getIssueId(row);

      boolean changedInScope = myChanges.isChanged(issue) && myScopeIssues.children.contains(issue);
      // Only rows of linked issues or changed in-scope children are checked, and rows already
      // merged are skipped.
      if ((changedInScope || myLinksGraph.contains(issue)) && !mergedRows.containsKey(row)) {
        // The row's issue already occurs above it on its path, which would be a loop.
        if (issue != 0 && parentIssueToRow.containsKey(issue)) {
          long targetRow = parentIssueToRow.lget();
          mergedRowDepth = mergeDuplicateRowIntoAncestor(forest, i, row, targetRow, hasChildren, parentRowsStack, depth,
              mergedRowDepth, mergedRows, addedLoopMarkers);
        } else if (issue != 0 && myRowIssueCache.isSymlink(row)) { // convert
          long parentRow = depth == 0 ? 0 : parentRowsStack.get(depth - 1);
          // The parent row may itself have been merged, so the chain is followed to the surviving
          // row.
          while (mergedRows.containsKey(parentRow)) {
            parentRow = mergedRows.lget();
          }
          row = convertLoopMarkerToIssue(forest, i, row, issue, parentRow, hasChildren);
        }
      }

      // Only rows with children go on the stacks. putIfAbsent returns false when an ancestor
      // already maps the issue, and pushing 0 then keeps the pop from removing that ancestor's
      // mapping.
      if (hasChildren) {
        boolean firstInstance = false;
        if (issue != 0) {
          firstInstance = parentIssueToRow.putIfAbsent(issue, row);
        }
        parentIssuesStack.add(firstInstance ? issue : 0);
        parentRowsStack.add(row);
      }
    }
    // Loop markers are added only after the scan, placed by the under and after rows recorded
    // during it.
    LongParallelList.Iterator addedLoopMarkerIt = addedLoopMarkers.iterator(0);
    while (addedLoopMarkerIt.hasNext()) {
      addedLoopMarkerIt.next(longTripleBuf);
      long targetRow = longTripleBuf[0];
      long under = longTripleBuf[1];
      long after = longTripleBuf[2];
      itemForestBuf.clear();
      itemForestBuf.add(CoreIdentities.loopMarker(targetRow));
      SyncUtil.add(myUfs, itemForestBuf, under, after);
    }
  }

  /** returns new {@code mergedRowDepth} */
  private int mergeDuplicateRowIntoAncestor(
      Forest forest, int i, long row, long targetRow, boolean hasChildren, LongArray parentRowsStack, int depth,
      int mergedRowDepth, LongLongHppcOpenHashMap mergedRows, LongParallelList addedLoopMarkers)
      throws StructureException
  {
    boolean validSymlink = false;
    boolean addSymlink = false;
    // Only the topmost duplicate of a merged subtree decides about a marker; deeper rows inside it
    // are merged without one.
    if (mergedRowDepth < 0) {
      if (myRowIssueCache.isSymlink(row)) {
        // A symlink row is valid when its item id names the ancestor row.
        long actualTargetRow = myRowManager.getRow(row).getItemId().getLongId();
        validSymlink = actualTargetRow == targetRow;
      }
      addSymlink = !validSymlink;
      mergedRowDepth = depth;
    }
    // A valid symlink without children stays; anything else is merged into the ancestor.
    if (!validSymlink || hasChildren) {
      SyncUtil.merge(myUfs, myRowManager, row, targetRow, true, !validSymlink, mergedRows);
    }
    // The marker goes under the duplicate's parent, after its preceding sibling, where the
    // duplicate stood.
    if (addSymlink) {
      assert depth != 0 : i + " " + forest.toFullString() + " " + targetRow + " " + parentRowsStack;
      longTripleBuf[0] = targetRow;
      longTripleBuf[1] = parentRowsStack.get(depth - 1);
      longTripleBuf[2] = forest.getPrecedingSiblingForIndex(i);
      addedLoopMarkers.add(longTripleBuf);
    }
    return mergedRowDepth;
  }

  /** @return the new issue row, or the loop marker row if it could not be converted */
  private long convertLoopMarkerToIssue(Forest forest, int i, long row, long issue, long parentRow, boolean hasChildren)
      throws StructureException
  {
    if (myDebug) {
      mySLog.debug("convertLoopMarkerToIssue", "row", mySLog.row(row));
    }
    itemForestBuf.clear();
    itemForestBuf.add(CoreIdentities.issue(issue));
    // The issue row is added under parentRow, positioned by the marker row.
    LongLongMap rr = SyncUtil.add(myUfs, new ForestAction.Add(itemForestBuf, parentRow, 0, row));
    if (rr == null) {
      mySLog.warn("cannot convert loop marker", mySLog.row(row), "for issue", mySLog.issue(issue), "into an issue row");
      return row;
    }

    long newRow = rr.valuesIterator().nextValue();
    // The marker's children move under the new row; if any move fails, the marker is kept so no
    // child is removed with it.
    if (hasChildren) {
      LongList children = forest.getChildrenAtIndex(i);
      moveSuccess[0] = true;
      SyncUtil.move(myUfs, children, newRow, 0, moveSuccess);
      if (!moveSuccess[0]) {
        mySLog.warn("cannot finish converting loop marker", mySLog.row(row), "for issue", mySLog.issue(issue),
            "into an issue row: not all children were moved successfully.");
        return newRow;
      }
    }
    longArrayBuf.clear();
    longArrayBuf.add(row);
    SyncUtil.remove(myUfs, longArrayBuf);
    return newRow;
  }

  public List<MapObject> applyLinkChanges() {
    BulkLinkProcessor.BulkLinkTransaction linkTx = myLinkProcessor.begin(StructureAuth.getUser());

    long linkTypeId = myParams.getLinkTypeId();
    boolean childIsSource = myParams.getChildIsLinkSource();

    ApplicationUser user = StructureAuth.getUser();
    // Each pair is (parent, child), and link direction follows getChildIsLinkSource; a link the
    // transaction already has is not created again.
    for (LongLongIterator addedLinkPair : myAddedLinks) {
      long src = childIsSource ? addedLinkPair.right() : addedLinkPair.left();
      long dst = childIsSource ? addedLinkPair.left() : addedLinkPair.right();
      if (canLink(user, src, dst, "add link") && linkTx.getLink(linkTypeId, src, dst) == null) {
        linkTx.createLink(linkTypeId, src, dst);
      }
    }

    for (Link removedLink : myRemovedLinks) {
      // Only links that carry a Jira link can be removed.
      if (removedLink.link == null) {
        assert false : removedLink;
        continue;
      }
      if (canLink(user, removedLink.link.getSourceId(), removedLink.link.getDestinationId(), "remove link")) {
        linkTx.removeLink(removedLink.link);
      }
    }

    // All creations and removals are committed together, and the description of what was done is
    // returned.
    linkTx.commit();
    return linkTx.describe();
  }

  private boolean canLink(ApplicationUser user, Long source, Long target, String op) {
    final Issue sourceIssue = myHelper.getIssueManager().getIssueObject(source);
    final Issue targetIssue = myHelper.getIssueManager().getIssueObject(target);
    // Both ends must be accessible and allow linking.
    return canLink(user, sourceIssue, source, op) && canLink(user, targetIssue, target, op);
  }

  private boolean canLink(ApplicationUser user, Issue issue, Long issueId, String op) {
    // An issue error or a missing Link Issues permission skips the operation with a warning.
    StructureError error = myHelper.getIssueError(issue, false, true);
    if (error != null) {
      mySLog.warn("cannot", op, ':', "user", mySLog.username(), "cannot access", StructureUtil.issueKeyOrId(issue, issueId), "(" + error + ")");
      return false;
    }
    if (!myHelper.getPermissionManager().hasPermission(ProjectPermissions.LINK_ISSUES, issue, user)) {
      mySLog.warn("cannot", op, ':', "user", mySLog.username(), "does not have Link permissions on", StructureUtil.issueKeyOrId(issue, issueId));
      return false;
    }
    return true;
  }

  public boolean isOrphan(long issue, int idx) {
    // The binary search relies on orphan index lists being sorted, which visitOrphan asserts.
    return myAllOrphans.containsKey(issue) && myAllOrphans.lget().binarySearch(idx) >= 0;
  }


  /**
   * True when ai is di or an ancestor of di, following scheduled moves before base-forest parents;
   * an index past the base forest has no ancestors.
   */
  private static boolean isAncestor(int ai, int di, IndexedForest queryContext, IntIntHppcOpenHashMap moves) {
    if (di >= queryContext.size()) {
      return false;
    }
    int pi = di;
    while (pi >= 0) {
      if (pi == ai) {
        return true;
      }
      pi = moves.containsKey(pi) ? moves.lget() : queryContext.parent(pi);
    }
    return false;
  }

  private static void add(LongObjHppcOpenHashMap<IntArray> multiMap, long key, int value) {
    IntArray values;
    if (multiMap.containsKey(key)) {
      values = multiMap.lget();
    } else {
      values = new IntArray();
      multiMap.put(key, values);
    }
    values.add(value);
  }

  /**
   * Sorts entries by key while swapping the values in step, and returns them as a list map in key
   * order; keys 7, 2, 5 iterate as 2, 5, 7.
   */
  private static <T> LongObjMap<T> asSortedMap(LongObjMap<T> map) {
    LongArray keys = new LongArray(map.size());
    List<T> values = new ArrayList<>(map.size());
    for (LongObjIterator<T> mapIt : map) {
      keys.add(mapIt.left());
      values.add(mapIt.right());
    }
    IntegersUtils.quicksort(map.size(), LongFunctions.comparator(keys), new IntIntProcedure() {
      @Override
      public void invoke(int i, int j) {
        keys.swap(i, j);
        T o = values.get(i);
        values.set(i, values.get(j));
        values.set(j, o);
      }
    });
    LongObjListMap<T> sortedMap = new LongObjListMap<>();
    sortedMap.putAll(keys, values);
    return sortedMap;
  }

  private static <T> IntObjMap<T> asSortedMap(IntObjMap<T> map) {
    IntArray keys = new IntArray(map.size());
    List<T> values = new ArrayList<>(map.size());
    for (IntObjIterator<T> mapIt : map) {
      keys.add(mapIt.left());
      values.add(mapIt.right());
    }
    IntegersUtils.quicksort(map.size(), IntFunctions.comparator(keys), new IntIntProcedure() {
      public void invoke(int i, int j) {
        keys.swap(i, j);
        T o = values.get(i);
        values.set(i, values.get(j));
        values.set(j, o);
      }
    });
    IntObjListMap<T> sortedMap = new IntObjListMap<>();
    sortedMap.putAll(keys, values);
    return sortedMap;
  }

  private static String debugPrintMap(LongObjMap<?> map) {
    return map.isEmpty() ? "<empty>" : Util.toExtendedString(map, "  ", new StringBuilder("\n")).toString();
  }

  /**
   * Answers what changed since the last sync; a full resync treats everything as changed.
   */
  private interface Changes {
    boolean hasAnyChanges();
    boolean isChanged(long issue);
    boolean isRemovedFromStructure(long issue);
    boolean isLinkAdded(long linkPair);
    boolean isLinkAdded(Link link);
    boolean isLinkRemoved(long linkPair);
    void undoLinkAdd(long linkPair);
    void undoLinkRemove(long linkPair);
    void debug(SyncLogger slog);
  }

  private static class SyncChanges implements Changes {
    final LongSet myIssues;
    /**
     * Set only by applyStructureEvents for primacy NONE, and read only through
     * isRemovedFromStructure.
     */
    LongSet myStructureRemovedIssues;
    final LinkSet myJiraAddedLinks;
    final LinkSet myJiraRemovedLinks;

    public SyncChanges(LongSet issues, LinkSet jiraAddedLinks, LinkSet jiraRemovedLinks) {
      myIssues = issues;
      myJiraAddedLinks = jiraAddedLinks;
      myJiraRemovedLinks = jiraRemovedLinks;
    }

    @Override
    public boolean hasAnyChanges() {
      // Counts as changed when an issue changed or a Jira link was added or removed.
      return !myIssues.isEmpty() || !myJiraAddedLinks.asPairs().isEmpty() || !myJiraRemovedLinks.asPairs().isEmpty();
    }

    @Override
    public boolean isChanged(long issue) {
      return issue != 0 && myIssues.contains(issue);
    }

    public void setStructureRemovedIssues(LongSet structureRemovedIssues) {
      myStructureRemovedIssues = structureRemovedIssues;
    }

    @Override
    public boolean isRemovedFromStructure(long issue) {
      return issue != 0 && myStructureRemovedIssues.contains(issue);
    }

    @Override
    public boolean isLinkAdded(long linkPair) {
      return myJiraAddedLinks.containsPair(linkPair);
    }

    @Override
    public boolean isLinkAdded(Link link) {
      return myJiraAddedLinks.contains(link);
    }

    @Override
    public boolean isLinkRemoved(long linkPair) {
      return myJiraRemovedLinks.containsPair(linkPair);
    }

    @Override
    public void undoLinkAdd(long linkPair) {
      myJiraAddedLinks.removePair(linkPair);
    }

    @Override
    public void undoLinkRemove(long linkPair) {
      myJiraRemovedLinks.removePair(linkPair);
    }

    @Override
    public void debug(SyncLogger slog) {
      slog.debug("changes.issues", slog.issues(myIssues));
      slog.debug("changes.structureRemovedIssues", slog.issues(myStructureRemovedIssues));
      slog.debug("changes.jiraAddedLinks", myJiraAddedLinks);
      slog.debug("changes.jiraRemovedLinks", myJiraRemovedLinks);
    }
  }

  private static class ResyncChanges implements Changes {
    /**
     * Stateless, so one shared instance serves every resync.
     */
    public final static ResyncChanges INSTANCE = new ResyncChanges();

    @Override
    public boolean hasAnyChanges() {
      return true;
    }

    /**
     * In a resync every issue is treated as changed, so scans and loop checks cover the whole
     * forest.
     */
    @Override
    public boolean isChanged(long issue) {
      return true;
    }

    @Override
    public boolean isRemovedFromStructure(long issue) {
      assert false : "This method is only intended for primacy NONE, which cannot be used in resync.";
      return true;
    }

    @Override
    public boolean isLinkAdded(long linkPair) {
      return false;
    }

    @Override
    public boolean isLinkAdded(Link link) {
      return false;
    }

    @Override
    public boolean isLinkRemoved(long linkPair) {
      return false;
    }

    @Override
    public void undoLinkAdd(long linkPair) {
    }

    @Override
    public void undoLinkRemove(long linkPair) {
    }

    @Override
    public void debug(SyncLogger slog) {
    }
  }

  // scans the forest, collecting links to add and to remove according to the structure
  private class SyncOutScan extends BaseSyncScan {
    /**
     * Scan results per pair: links to add, links to remove, and links the forest confirms; the
     * three stay mutually exclusive, as assertInvariants checks.
     */
    private final LinkSet myScanAddedLinks = new LinkSet();
    private final LinkSet myScanRemovedLinks = new LinkSet();
    private final LinkSet myScanExistingLinks = new LinkSet();
    /**
     * Whether a link may be removed when its child (or, on the next line, its parent) is outside
     * the structure.
     */
    private final boolean myRemoveChildLinkOutsideStructure;
    private final boolean myRemoveParentLinkOutsideStructure;

    public SyncOutScan(LongObjMap<Link> seRemovedLinks) {
      super(myParams.getPrimacy(), seRemovedLinks);
      myRemoveChildLinkOutsideStructure = myParams.isExpandChild() || myParams.isUseAllLinks();
      myRemoveParentLinkOutsideStructure = myParams.isExpandParent() || myParams.isUseAllLinks();
    }

    public boolean assertInvariants() {
      String state = "added: " + myScanAddedLinks + " removed: " + myScanRemovedLinks + " existing: " + myScanExistingLinks;
      assert StructureUtil.isMutuallyExclusive(myScanAddedLinks.asPairs(), myScanRemovedLinks.asPairs()) : state;
      assert StructureUtil.isMutuallyExclusive(myScanAddedLinks.asPairs(), myScanExistingLinks.asPairs()) : state;
      assert StructureUtil.isMutuallyExclusive(myScanRemovedLinks.asPairs(), myScanExistingLinks.asPairs()) : state;
      return true;
    }

    public void debug() {
      mySLog.debug("scan.addedLinks", myScanAddedLinks);
      mySLog.debug("scan.removedLinks", myScanRemovedLinks);
      mySLog.debug("scan.existingLinks", myScanExistingLinks);
    }

    @Override
    protected void visitIssue(int i, long issue, LongList linkParents) {
      // Under STRUCTURE, or for an issue removed from the structure, each link parent is
      // tentatively queued for removal unless the pair was already confirmed or added; a later
      // in-place or add visit takes it back out, so a link seen in place at any row survives.
      for (LongIterator linkParentIt : linkParents) {
        long linkParent = linkParentIt.value();
        if (myPrimacy == Primacy.STRUCTURE || myChanges.isRemovedFromStructure(issue)) {
          long link = LinkSet.pair(linkParent, issue);
          if (!myScanExistingLinks.containsPair(link) && !myScanAddedLinks.containsPair(link) &&
            (myRemoveParentLinkOutsideStructure || myStructureIssues.contains(linkParent)))
          {
            myScanRemovedLinks.addPair(link);
          }
        }
      }
    }

    @Override
    protected void visitIssueInPlace(int i, long issue, long parentIssue) {
      // A link the forest confirms at one row cancels a tentative removal made at another row of
      // the same issue.
      myScanExistingLinks.add(parentIssue, issue);
      myScanRemovedLinks.remove(parentIssue, issue);
    }

    @Override
    protected void visitOrphan(int i, long issue) {
    }

    @Override
    protected void visitAddLink(int i, long issue, long parentIssue) {
      // A link to add likewise cancels a tentative removal.
      myScanAddedLinks.add(parentIssue, issue);
      myScanRemovedLinks.remove(parentIssue, issue);
    }

    @Override
    public void visitChildren(int i, long issue, WritableLongList childrenIssues, long lastChildRow) {
      // Under STRUCTURE, linked children of an in-scope parent that are absent among its forest
      // children are queued for removal; complementSorted needs both lists sorted, hence the
      // sorts.
      if (myPrimacy == Primacy.STRUCTURE && myScopeIssues.parents.contains(issue)) {
        myLinksGraph.getChildren(issue, myLinkChildren);
        if (!myLinkChildren.isEmpty()) {
          myLinkChildren.sort();
          childrenIssues.sortUnique();
          for (LongIterator missingChildIt : LongCollections.complementSorted(myLinkChildren, childrenIssues)) {
            long missingChild = missingChildIt.value();
            long link = LinkSet.pair(issue, missingChild);
            if (!myScanAddedLinks.containsPair(link) && !myScanExistingLinks.containsPair(link) &&
              (myRemoveChildLinkOutsideStructure || myStructureIssues.contains(missingChild)))
            {
              myScanRemovedLinks.addPair(link);
            }
          }
        }
      }
    }
  }

  // scans the forest, collecting orphans and linked children missing in the structure
  private class SyncInScan extends BaseSyncScan {
    private final IntObjHppcOpenHashMap<MissingChildren> myMissingChildrenByParent = new IntObjHppcOpenHashMap<>();

    public SyncInScan(LongObjMap<Link> seRemovedLinks) {
      super(myParams.getPrimacy(), seRemovedLinks);
    }

    public void debug() {
      String mcbp = myMissingChildrenByParent.isEmpty() ? "<empty>" :
        Util.toExtendedString(asSortedMap(myMissingChildrenByParent), "  ", new StringBuilder("\n")).toString();
      mySLog.debug("scan.missingChildrenByParent", mcbp);
    }

    @Override
    protected void visitIssue(int i, long issue, LongList linkParents) {
    }

    @Override
    protected void visitIssueInPlace(int i, long issue, long parentIssue) {
    }

    @Override
    protected void visitOrphan(int idx, long issue) {
      // The scan runs top down, so indices arrive in increasing order and each issue's list stays
      // sorted.
      if (myAllOrphans.containsKey(issue)) {
        myAllOrphans.lget().add(idx);
        assert myAllOrphans.lget().isSortedUnique() : myAllOrphans.lget() + " " + issue + " " + idx;
      } else {
        myAllOrphans.put(issue, IntArray.create(idx));
      }
    }

    @Override
    protected void visitAddLink(int i, long issue, long parentIssue) {
      // The in-scan adds no links; it only logs the pairs it would add.
      if (mySLog.getLogger().isInfoEnabled()) {
        mySLog.info("Skipped creation of link because its ends are not changed. Maybe will create during the next synchronization.", mySLog.issue(parentIssue), "=>", mySLog.issue(issue));
      }
    }

    @Override
    public void visitChildren(int i, long issue, WritableLongList childrenIssues, long lastChildRow) {
      // Linked children of an in-scope parent that are missing from its forest children are
      // recorded by parent index, to go after the last existing child row.
      if (myScopeIssues.parents.contains(issue)) {
        myLinksGraph.getChildren(issue, myLinkChildren);
        if (!myLinkChildren.isEmpty()) {
          myLinkChildren.sort();
          childrenIssues.sortUnique();
          LongList missingChildrenIssues = LongCollections.complementSorted(myLinkChildren, childrenIssues);
          if (!missingChildrenIssues.isEmpty()) {
            long r = myBaseForest.row(i);
            // Copied into its own array so the record does not depend on the scratch buffers
            // reused for the next row.
            LongArray children = new LongArray(missingChildrenIssues);
            myMissingChildrenByParent.put(i, new MissingChildren(issue, r, i, lastChildRow, children));
          }
        }
      }
    }
  }

  /**
   * Classifies each forest row's issue against its forest parent as a link in place, a link to
   * add, or an orphan, using the primacy and the recorded changes; subclasses decide what each
   * case does.
   */
  private abstract class BaseSyncScan implements ForestIssuesScanner.ForestParentChildIssueVisitor {
    protected final Primacy myPrimacy;
    private final LongObjMap<Link> mySeRemovedLinks;

    /**
     * Both alias longArrayBuf; parents are filled in visitParent and children in visitChildren,
     * separate callbacks.
     */
    protected final LongArray myLinkParents = longArrayBuf;
    protected final LongArray myLinkChildren = longArrayBuf;

    protected BaseSyncScan(Primacy primacy, LongObjMap<Link> seRemovedLinks) {
      myPrimacy = primacy;
      mySeRemovedLinks = seRemovedLinks;
    }

    @Override
    public final void visitParent(int i, long issue, long parentIssue) {
      if (!myScopeIssues.children.contains(issue)) {
        return;
      }
      // Rows where neither issue changed and neither is in the links graph cannot affect links.
      if (!myChanges.isChanged(issue) && !myChanges.isChanged(parentIssue) && !myLinksGraph.contains(issue) && !myLinksGraph.contains(parentIssue)) {
        return;
      }
      myLinksGraph.getParents(issue, myLinkParents);
      visitIssue(i, issue, myLinkParents);
      boolean parentIssueInScope = parentIssue != 0 && myScopeIssues.parents.contains(parentIssue);
      boolean parentIssueIsLinked = parentIssue != 0 && myLinkParents.contains(parentIssue);
      if (parentIssueIsLinked) {
        visitIssueInPlace(i, issue, parentIssue);
      }
      else if (parentIssueInScope) {
        long link = 0;
        switch (myPrimacy) {
        case NONE:
          link = LinkSet.pair(parentIssue, issue);
          if (myChanges.isLinkRemoved(link) || mySeRemovedLinks.containsKey(link)) {
            visitOrphan(i, issue);
            break;
          }
          // fall through
        case STRUCTURE:
          // link is 0 only when the NONE case did not compute it.
          if (link == 0) link = LinkSet.pair(parentIssue, issue);
          if (parentIssue != issue && !mySeRemovedLinks.containsKey(link))
          {
            visitAddLink(i, issue, parentIssue);
            break;
          }
          // fall through
        case LINKS:
          visitOrphan(i, issue);
          break;
        }
      }
      else if (!myLinkParents.isEmpty()) {
        // the issue has link parents but is not under an in-scope parent, so it is considered an orphan
        visitOrphan(i, issue);
      }
    }

    protected abstract void visitIssue(int i, long issue, LongList linkParents);
    protected abstract void visitIssueInPlace(int i, long issue, long linkParent);
    protected abstract void visitOrphan(int i, long issue);
    protected abstract void visitAddLink(int i, long issue, long parentIssue);
  }

  /**
   * One parent row's missing linked children: p is the parent issue (0 at the top level), rp its
   * row, pi its base-forest index (-1 at the top level), after the row after which to insert, and
   * children the issue ids.
   */
  private class MissingChildren {
    final long p;
    final long rp;
    final int pi;
    final long after;
    final LongArray children;

    public MissingChildren(long p, long rp, int pi, long after, LongArray children) {
      this.p = p;
      this.rp = rp;
      this.pi = pi;
      this.children = children;
      this.after = after;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("p: ").append(mySLog.issue(p)).append(" ");
      sb.append("rp: ").append(rp).append(" ");
      sb.append("pi: ").append(pi).append(" ");
      sb.append("after: ").append(mySLog.row(after)).append(" ");
      sb.append("children: ").append(mySLog.issues(children));
      return sb.toString();
    }
  }

}
