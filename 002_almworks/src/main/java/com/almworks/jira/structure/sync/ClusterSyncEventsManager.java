/*
 * Stores Jira change events, resync requests and autosync enablements as JSON rows in a database
 * table. drainEvents later reads those rows back in ID order, sorts them into the caller's
 * collections and deletes them in fixed-size batches. When postponement is on, drained Jira events
 * wait in an in-memory queue. Each leaves when the timeout has passed since it was queued, or when
 * every issue it affects was reindexed no more than the timeout before it was queued (or later).
 * reindexDone feeds a per-issue last-reindex map and a queue of reindex records; these are pruned
 * by age on each drain and by count when the queue passes a threshold. Structure events are not
 * stored here; they are read from the history service.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterables;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.SyncEventAO;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.jira.structure.event.index.IssueReindexListener;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.fugue.Pair;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses sync event data stored in DB.
 */
public class ClusterSyncEventsManager implements SyncEventsManager, IssueReindexListener {
  private static final Logger log = LoggerFactory.getLogger(ClusterSyncEventsManager.class);
  /**
   * Wraps each history entry into a SyncEvent.Structure, for getStructureEvents.
   */
  private static final La<HistoryEntry, SyncEvent.Structure> HISTORY_ENTRY_TO_SYNC_EVENT = new La<HistoryEntry, SyncEvent.Structure>() {
    @Override
    public SyncEvent.Structure la(HistoryEntry entry) {
      return new SyncEvent.Structure(entry);
    }
  };

  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final ObjectMapper myObjectMapper;
  private final HistoryService myHistoryService;

  // issueId -> last reindex time
  private final ConcurrentMap<Long, Long> myReindexEventsTimes = new ConcurrentHashMap<>();
  /**
   * In nanoseconds, read once from Env. It bounds both how long a postponed event waits and how
   * far a reindex may precede an event and still count.
   */
  private final long myEventTimeout;

  // sorted by timestamp reindex events queue
  // data is usually added at the end of the queue, so queue is usually sorted by timestamp in cleanup code
  private final Queue<Reindex> myReindexEventsQueue = new ConcurrentLinkedQueue<>();
  /**
   * Kept alongside the queue because ConcurrentLinkedQueue.size() walks the whole queue.
   * reindexDone adds each batch size and both cleanups subtract what they poll.
   */
  private final AtomicInteger myReindexEventsQueueSize = new AtomicInteger(0);

  // postponed events sorted by timestamp
  // sorting is performed before inserting into the queue
  private final Queue<Event> myPostponedEvents = new LinkedList<>();

  /**
   * Both cleanup routines run through Util.withFlag with this same flag.
   */
  private final AtomicBoolean myReindexCleanup = new AtomicBoolean(false);

  /**
   * Off by default. While off, reindexDone records nothing and drainEvents hands events straight
   * to the caller. Nothing in this class sets it back to false.
   */
  private volatile boolean myPostponementEnabled = false;

  /**
   * Queue size above which reindexDone trims the oldest reindex records regardless of age.
   */
  private final int myReindexGCThreshold = DarkFeatures.getInteger("structure.clusterSyncEventsManager.reindexGCThreshold", 100000);

  private final int myDeleteBatchSize = DarkFeatures.getInteger("structure.sync.deleteEventsBatchSize", 100);
  /**
   * DELETE with exactly myDeleteBatchSize placeholders, reused for every full batch in
   * removeEvents.
   */
  private final StrongLazyReference<String> myDeleteBatchSql;

  /**
   * The plug-in's component: events time out as the dark feature says.
   */
  public ClusterSyncEventsManager(AOHelper ao, StructureDatabaseProvider dbProvider, HistoryService historyService) {
    this(ao, dbProvider, historyService, productionEnv());
  }

  public ClusterSyncEventsManager(AOHelper ao, StructureDatabaseProvider dbProvider,
                                  HistoryService historyService, Env env)
  {
    myActiveObjects = ao;
    myDbProvider = dbProvider;
    myHistoryService = historyService;
    myObjectMapper = new ObjectMapper();
    // Must come after myActiveObjects is assigned, because createDeleteBatchSql calls it.
    myDeleteBatchSql = createDeleteBatchSql(myDeleteBatchSize);
    myEventTimeout = env.getEventTimeout();
  }

  @Override
  public void recordJiraEvent(JiraChangeEvent event) {
    // Link events are stored as a map of three IDs and issue events as the bare issue ID.
    EventRecordType type = getEventRecordType(event.getChangeType());
    if (event instanceof LinkChangeEvent) {
      createDbRecord(type, linkEventToMap((LinkChangeEvent) event));
    } else if (event instanceof IssueChangeEvent) {
      createDbRecord(type, ((IssueChangeEvent) event).getIssueId());
    } else {
      // For any other event kind, and with assertions disabled, only the first affected issue ID
      // is stored, and it is decoded back as an issue event.
      assert false : event.getChangeType() + " " + event;
      LongList affectedIssuesSorted = event.getAffectedIssuesSorted();
      if (!affectedIssuesSorted.isEmpty()) {
        createDbRecord(type, affectedIssuesSorted.get(0));
      }
    }
  }

  /**
   * Any change type not listed falls to ISSUE_UPDATED, so decodeEvent restores it as
   * JiraChangeType.ISSUE_UPDATED and the original type is lost.
   */
  private static EventRecordType getEventRecordType(JiraChangeType changeType) {
    switch (changeType) {
      case GH_EPIC_UPDATED:
        return EventRecordType.EPIC_CHANGED;
      case GH_RANK_UPDATED:
        return EventRecordType.RANK_CHANGED;
      case LINK_CREATED:
        return EventRecordType.LINK_ADDED;
      case LINK_DELETED:
        return EventRecordType.LINK_REMOVED;
      case ISSUE_DELETED:
        return EventRecordType.ISSUE_DELETED;
      default:
        return EventRecordType.ISSUE_UPDATED;
    }
  }

  /**
   * A no-op; getStructureEvents reads structure changes from history instead.
   */
  @Override
  public void recordStructureEvent(HistoryEntry event) {
    // not supported
  }

  @Override
  public void recordResyncRequest(SyncInstanceData data) {
    createDbRecord(EventRecordType.RESYNC_REQUEST, resyncRequestToMap(data));
  }

  @Override
  public void recordAutosyncEnabled(long syncInstanceId) {
    // Stores the structure's latest history version at the moment of enabling, next to the
    // instance ID, as a two-element list.
    SyncInstanceAO instance = myActiveObjects.get(SyncInstanceAO.class, (int) syncInstanceId);
    int latestHistoryVersion = getLatestHistoryVersion(instance.getStructureId());
    createDbRecord(EventRecordType.AUTOSYNC_ENABLED, autosyncEnabledToList(syncInstanceId, latestHistoryVersion));
  }

  /**
   * The collections passed in are filled here; instanceResyncRequests and enabledAutosyncs are
   * keyed by sync instance ID.
   */
  @Override
  public void drainEvents(WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
                          Collection<SyncInstanceData> oneTimeResyncRequests, Collection<SyncEvent.Jira> jiraEvents,
                          Collection<SyncEvent.Structure> structureEvents, WritableLongIntMap enabledAutosyncs)
  {
    // Collects the ID of every streamed row, including rows that decodeEvent skipped, so
    // undecodable rows are deleted too.
    LongArray ids = new LongArray();

    // events are collected here first and sorted before being passed on
    List<SyncEvent.Jira> jiraEventsToAdd = new ArrayList<>();

    RuntimeException thrown = null;

    try {
      Query query =
        myActiveObjects.selectAllFields(SyncEventAO.class).order(myActiveObjects.ascending("ID").toString());

      // records are streamed in ID order
      myActiveObjects.stream(SyncEventAO.class, query, row -> {
        SyncEventAO eventAO = row;
        decodeEvent(eventAO, instanceResyncRequests, oneTimeResyncRequests, jiraEventsToAdd, enabledAutosyncs);
        ids.add(eventAO.getID());
      });
    } catch (RuntimeException starterException) {
      // removeEvents still runs after a failure partway through, so rows already decoded are
      // deleted and not delivered a second time.
      thrown = starterException;
    } finally {
      // ignoring exceptions from the removal and preserving exceptions from the main block
      try {
        removeEvents(ids);
      } catch (RuntimeException removeException) {
        if (thrown == null) {
          // A streaming failure takes precedence over a deletion failure. removeEvents already
          // logs SQLExceptions itself.
          thrown = removeException;
        }
      }
      if (thrown != null) {
        throw thrown;
      }
    }

    // Sorts by SyncEvent.Jira's natural order across all rows of this drain.
    Collections.sort(jiraEventsToAdd);

    if (myPostponementEnabled) {
      // The whole batch shares one timestamp, and each later drain uses a later one. This keeps
      // the postponed queue ordered by receivedAt, which drainPostponedEvents relies on.
      long now = System.nanoTime();
      for (SyncEvent.Jira event : jiraEventsToAdd) {
        myPostponedEvents.add(new Event(event, now));
      }
      drainPostponedEvents(jiraEvents, now);
      // Runs after draining, so reindex times still needed for this drain are not pruned first.
      cleanupOutdatedReindexes(now);
    } else {
      jiraEvents.addAll(jiraEventsToAdd);
    }
  }

  /**
   * Only releases from the head and stops at the first event not yet due. Later events wait even
   * if their issues were reindexed. Example: with a 6e9 ns timeout, an event queued at 10e9 is
   * released at now=17e9, because 7e9 > 6e9.
   */
  private void drainPostponedEvents(Collection<SyncEvent.Jira> jiraEvents, long now) {
    Event event = myPostponedEvents.peek();
    while (event != null &&
      (now - event.receivedAt > myEventTimeout || wasReindexed(event, myEventTimeout)))
    {
      Event drained = myPostponedEvents.poll();
      // myPostponedEvents is a plain LinkedList, so peek and poll must return the same head.
      assert drained == event : "Jira events queue data race. Expected: " + event + ", but was: " + drained;
      jiraEvents.add(event.jiraEvent);
      event = myPostponedEvents.peek();
    }
  }

  /**
   * Every affected issue needs a recorded reindex. A reindex after receivedAt gives a negative
   * difference and counts. Example: an event received at 20e9 and a reindex at 15e9 give 5e9 ≤
   * 6e9, which counts. An empty issue list returns true, so the event is released at once.
   */
  private boolean wasReindexed(Event event, long eventTimeout) {
    LongList issueIds = event.jiraEvent.getAffectedIssuesSorted();
    for (int i = 0; i < issueIds.size(); i++) {
      Long reindexedAt = myReindexEventsTimes.get(issueIds.get(i));
      if (reindexedAt == null || event.receivedAt - reindexedAt > eventTimeout) {
        // not reindexed or reindexed too long before this event
        return false;
      }
    }
    return true;
  }

  @Override
  public void reindexDone(LongSizedIterable issueIds) {
    // Reindexes reported while postponement is off are never recorded.
    if (!myPostponementEnabled) return;

    long now = System.nanoTime();
    // Every ID in the batch shares one time. The map keeps only the latest time per issue, while
    // the queue keeps every notification, so one issue can appear several times.
    for (LongIterator ids : issueIds) {
      myReindexEventsTimes.put(ids.value(), now);
      myReindexEventsQueue.offer(new Reindex(ids.value(), now));
    }
    // The whole batch is counted before the overflow check.
    if (myReindexEventsQueueSize.addAndGet(issueIds.size()) > myReindexGCThreshold) {
      cleanupReindexesOverflow();
    }
  }

  @Override
  public void fullReindexDone() {
    // not supported
  }

  @Override
  public void projectReindexDone(long projectId) {
    // not supported
  }

  /**
   * Pops from the front while records are older than the timeout and stops at the first newer one.
   * The queue is treated as time-ordered.
   */
  private void cleanupOutdatedReindexes(long now) {
    Util.withFlag(myReindexCleanup, () -> {
      int cleanedUp = 0;
      Reindex reindex;
      while ((reindex = myReindexEventsQueue.peek()) != null && now - reindex.at > myEventTimeout) {
        // The two-argument remove drops the map entry only if it still holds this record's time,
        // so a newer reindex of the same issue survives.
        myReindexEventsTimes.remove(reindex.issueId, reindex.at);
        Reindex removed = myReindexEventsQueue.poll();
        cleanedUp++;
        assert reindex == removed : "Reindex events queue data race. Expected: " + reindex + ", but was: " + removed;
      }
      // Subtracts once, after the loop, what it removed.
      myReindexEventsQueueSize.addAndGet(-cleanedUp);
    });
  }

  /**
   * Drops the oldest records whatever their age until the count is back at the threshold. Issues
   * whose map entry is removed this way no longer count as reindexed for waiting events.
   */
  private void cleanupReindexesOverflow() {
    Util.withFlag(myReindexCleanup, () -> {
      while (myReindexEventsQueueSize.get() > myReindexGCThreshold) {
        Reindex removed = myReindexEventsQueue.poll();
        myReindexEventsQueueSize.decrementAndGet();
        myReindexEventsTimes.remove(removed.issueId, removed.at);
      }
    });
  }

  public void enablePostponement() {
    myPostponementEnabled = true;
    log.info("Events postponement enabled. Timeout {}ns", myEventTimeout);
  }

  @Override
  public List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion) {
    // Converts the history entries in the given version range into structure sync events.
    return HISTORY_ENTRY_TO_SYNC_EVENT.arrayList(myHistoryService.getHistoryEntries(structureId, fromVersion, toVersion));
  }

  @Override
  public int getLatestHistoryVersion(long structureId) {
    return myHistoryService.getLatestHistoryEntryVersion(structureId);
  }


  /**
   * Null data or a failed or blank encoding stores nothing. C_TIMESTAMP is wall-clock
   * milliseconds, unlike the nanoTime values used for postponement.
   */
  private void createDbRecord(EventRecordType type, Object data) {
    if (data == null) return;
    String dataEncoded = encodeData(data);
    if (StringUtils.isBlank(dataEncoded)) {
      return;
    }
    int typeCode = type.getCode();
    long timestamp = System.currentTimeMillis();

    // Saved as C_SYNC_INSTANCE and passed into each decoded SyncEvent.Jira via getSyncInstanceId.
    Long runningSyncInstanceId = RunningSyncInstanceId.get();
    myActiveObjects.create(SyncEventAO.class, new DBParam("C_TYPE", typeCode), new DBParam("C_DATA", dataEncoded),
      new DBParam("C_TIMESTAMP", timestamp), new DBParam("C_SYNC_INSTANCE", runningSyncInstanceId));
  }

  private void decodeEvent(SyncEventAO ao, WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
                           Collection<SyncInstanceData> oneTimeResyncRequests, List<SyncEvent.Jira> jiraEvents,
                           WritableLongIntMap enabledAutosyncs)
  {
    // An unknown code fails the assertion in fromCode and otherwise returns null. The row is
    // logged and skipped, but drainEvents still deletes it.
    EventRecordType type = EventRecordType.fromCode(StructureUtil.nni(ao.getType()));
    if (type == null) {
      log.warn("Unknown sync event type {}", ao.getType());
      return;
    }

    // The cases fall through on purpose, and each one sets the type only if none is set yet, so
    // the first case matched wins. Example: RANK_CHANGED sets GH_RANK_UPDATED, passes the next
    // three cases unchanged and decodes the issue ID.
    JiraChangeType jiraChangeType = null;
    switch (type) {
      case RANK_CHANGED:
        if (jiraChangeType == null) jiraChangeType = JiraChangeType.GH_RANK_UPDATED;
      case EPIC_CHANGED:
        if (jiraChangeType == null) jiraChangeType = JiraChangeType.GH_EPIC_UPDATED;
      case ISSUE_UPDATED:
        if (jiraChangeType == null) jiraChangeType = JiraChangeType.ISSUE_UPDATED;
      case ISSUE_DELETED:
        if (jiraChangeType == null) jiraChangeType = JiraChangeType.ISSUE_DELETED;
        // A failed decode becomes 0 through nnl. Issue ID 0 is treated as missing and produces no
        // event.
        long issueId = StructureUtil.nnl(decodeData(ao.getData(), Long.class));
        if (issueId != 0) {
          jiraEvents.add(jiraEvent(ao, new IssueChangeEvent(jiraChangeType, issueId)));
        }
        break;

      case LINK_ADDED:
        if (jiraChangeType == null) jiraChangeType = JiraChangeType.LINK_CREATED;
      case LINK_REMOVED:
        if (jiraChangeType == null) jiraChangeType = JiraChangeType.LINK_DELETED;
        // A null decoded map makes linkEventFromMap hit a caught NullPointerException, so it
        // returns null and the row is dropped.
        LinkChangeEvent linkChangeEvent = linkEventFromMap(jiraChangeType, decodeData(ao.getData(), Map.class));
        if (linkChangeEvent != null) {
          jiraEvents.add(jiraEvent(ao, linkChangeEvent));
        }
        break;

      case RESYNC_REQUEST:
        SyncInstanceData data = resyncRequestFromMap(decodeData(ao.getData(), Map.class));
        if (data != null) {
          // A nonzero instance ID keys the request by instance, so a later row for the same
          // instance replaces an earlier one. ID 0 marks a one-time request.
          if (data.instanceId != 0) {
            SyncInstanceData expunged = instanceResyncRequests.put(data.instanceId, data);
            if (expunged != null) log.info("expunged resync request {}", expunged);
          } else {
            oneTimeResyncRequests.add(data);
          }
        } else {
          // warning is logged in resyncRequestFromMap method
        }
        break;

      case AUTOSYNC_ENABLED:
        // The list holds the instance ID and the history version, read back by position.
        Pair<Long, Integer> autosyncEnabled = autosyncEnabledFromList(decodeData(ao.getData(), List.class));
        if (autosyncEnabled != null) {
          enabledAutosyncs.put(autosyncEnabled.left(), autosyncEnabled.right());
        } else {
          // warning is logged in autosyncEnabledFromList method
        }
        break;

      // Reached only by a constant that has no case above.
      default:
        log.warn("Unknown sync event. Type: {}, data: {}", type, ao.getData());
        break;
    }
  }

  private String encodeData(Object data) {
    try {
      // Jackson serialization. On failure it returns null, which createDbRecord treats as nothing
      // to store.
      return myObjectMapper.writeValueAsString(data);
    } catch (IOException e) {
      log.warn("Cannot serialize event data {}", data);
      return null;
    }
  }

  private <T> T decodeData(String encoded, Class<T> dataClass) {
    try {
      // Returns null on a parse failure. Callers rely on nnl or on caught NullPointerExceptions to
      // handle that.
      return myObjectMapper.readValue(encoded, dataClass);
    } catch (IOException e) {
      log.warn("Cannot deserialize event data for type " + dataClass + " " + encoded, e);
      return null;
    }
  }

  private static Map<String, Long> linkEventToMap(LinkChangeEvent linkEvent) {
    // The keys must match those read back in linkEventFromMap.
    return ImmutableMap.of(
      "linkTypeId", linkEvent.getLinkTypeId(),
      "sourceId", linkEvent.getSourceId(),
      "destinationId", linkEvent.getDestinationId()
    );
  }

  /**
   * Jackson reads JSON integers as Integer or Long depending on size, so values go through toLong.
   * A missing key or a null map ends in a logged null.
   */
  private static LinkChangeEvent linkEventFromMap(JiraChangeType changeType, Map map) {
    try {
      return new LinkChangeEvent(changeType, toLong(map.get("linkTypeId")),
        toLong(map.get("sourceId")), toLong(map.get("destinationId")));
    } catch (NullPointerException | ClassCastException e) {
      log.warn("Cannot deserialize link event from " + map, e);
      return null;
    }
  }

  private static Map<String, Object> resyncRequestToMap(SyncInstanceData data) {
    // Guava's ImmutableMap rejects null values, so a null moduleKey or ownerKey throws here.
    // Because processId is written as 0, it reads back as 0 rather than null.
    return ImmutableMap.<String, Object>builder()
      .put("instanceId", data.instanceId)
      .put("structureId", data.structureId)
      .put("moduleKey", data.moduleKey)
      .put("ownerKey", data.ownerKey)
      .put("parameters", StructureUtil.nn(data.parameters))
      .put("processId", StructureUtil.nnl(data.processId)) // never null
      .put("autosyncEnabled", data.autosyncEnabled)
      .put("scheduledResync", data.scheduledResync)
      .build();
  }

  /**
   * Any cast, null or argument failure is logged and returns null, so drainEvents drops the
   * request.
   */
  @Nullable
  private static SyncInstanceData resyncRequestFromMap(Map map) {
    try {
      return new SyncInstanceData(
        toLong(map.get("instanceId")),
        toLong(map.get("structureId")),
        (String) map.get("moduleKey"),
        (String) map.get("ownerKey"),
        (String) map.get("parameters"),
        toLongNullable(map.get("processId")),
        (Boolean) map.get("autosyncEnabled"),
        (Boolean) map.get("scheduledResync"));
    } catch (ClassCastException | NullPointerException | IllegalArgumentException e) {
      log.warn("Cannot get sync instance data from {}", map);
      return null;
    }
  }

  private static List<Object> autosyncEnabledToList(long instanceId, int latestVersion) {
    // The order matters: the instance ID is at index 0 and the version at index 1.
    return ImmutableList.of(instanceId, latestVersion);
  }

  /**
   * A null or short list, a non-number or a negative version gives null.
   */
  private static Pair<Long, Integer> autosyncEnabledFromList(List list) {
    try {
      return Pair.pair(toLong(list.get(0)), toPositiveInt(list.get(1)));
    } catch (NullPointerException | IndexOutOfBoundsException | IllegalArgumentException | ClassCastException e) {
      log.warn("cannot get enabled autosync data from {}", list);
      return null;
    }
  }

  private static long toLong(Object number) throws NullPointerException, ClassCastException {
    // Accepts any Number, so both Integer and Long from Jackson work. Null throws
    // NullPointerException, which callers catch.
    return ((Number) number).longValue();
  }

  @Nullable
  private static Long toLongNullable(Object number) throws ClassCastException {
    return number == null ? null : toLong(number);
  }

  private static int toPositiveInt(Object number) throws ClassCastException, IllegalArgumentException, NullPointerException {
    // Zero is allowed; only negative values are rejected.
    int v = ((Number) number).intValue();
    if (v < 0) throw new IllegalArgumentException(v + " < 0");
    return v;
  }

  private static SyncEvent.Jira jiraEvent(SyncEventAO eventAO, JiraChangeEvent changeEvent) {
    // Uses the stored wall-clock timestamp and sync instance, not the drain time.
    return new SyncEvent.Jira(eventAO.getTimestamp(), eventAO.getSyncInstanceId(), changeEvent);
  }

  private StrongLazyReference<String> createDeleteBatchSql(int deleteBatchSize) {
    // Example: a size of 3 gives "?,?,?". The table and ID column names fill the two %s.
    String placeholders = Joiner.on(",").join(Collections.nCopies(deleteBatchSize, "?"));
    return myActiveObjects.sql("DELETE FROM %s WHERE %s IN (" + placeholders + ")", SyncEventAO.class, "ID");
  }

  /**
   * Example: 250 IDs with batch size 100 delete 0–100 and 100–200 with the shared statement. At
   * 200 the end would be 300 > 250, so the loop breaks and the last 50 get their own
   * 50-placeholder statement.
   */
  private void removeEvents(LongArray ids) {
    try (Connection connection = myActiveObjects.getConnection()) {
      int batchStart = 0;
      int n = ids.size();
      try (PreparedStatement ps = myDbProvider.preparedStatement(connection, myDeleteBatchSql.get())) {
        for (; batchStart < n; batchStart += myDeleteBatchSize) {
          int batchEnd = batchStart + myDeleteBatchSize;
          if (batchEnd > n) break;

          deleteBatch(ids.subList(batchStart, batchEnd), ps);
        }
      }
      if (batchStart < n) {
        try (PreparedStatement ps = myDbProvider.preparedStatement(connection, createDeleteBatchSql(n - batchStart).get())) {
          deleteBatch(ids.subList(batchStart, n), ps);
        }
      }
    } catch (SQLException e) {
      // The rows remain in the table and are decoded again on the next drain.
      log.warn("Sync events have not been cleared and will be processed twice", e);
    }
  }

  private static void deleteBatch(LongList ids, PreparedStatement ps) throws SQLException {
      for (LongListIterator id : LongIterables.fromListIterator(ids.iterator())) {
        // JDBC parameters are 1-based, hence index + 1. The list size must equal the statement's
        // placeholder count.
        ps.setLong(id.index() + 1, id.value());
      }
      int rr = 0;
      SQLException sqlException = null;
      try {
        // A failed update is not rethrown; rr stays 0 and the warning below carries the exception.
        rr = ps.executeUpdate();
      } catch (SQLException e) {
        sqlException = e;
      }
      if (rr != ids.size()) {
        log.warn("Not all sync events have been cleared - some event might be processed twice ("
          + (ids.size() - rr) + ")", sqlException);
      }
  }

  /**
   * Just a record.
   */
  private static class Event {
    final SyncEvent.Jira jiraEvent;
    /**
     * Drain time from System.nanoTime, not the stored event timestamp.
     */
    final long receivedAt; //nanoseconds

    Event(SyncEvent.Jira event, long receivedAt) {
      jiraEvent = event;
      this.receivedAt = receivedAt;
    }

    @Override
    public String toString() {
      return jiraEvent + " @ " + receivedAt;
    }
  }

  /**
   * Just a record.
   */
  private static class Reindex {
    final long issueId;
    /**
     * System.nanoTime value from reindexDone.
     */
    final long at;

    Reindex(long issueId, long at) {
      this.issueId = issueId;
      this.at = at;
    }

    @Override
    public String toString() {
      return "reindexed " + issueId + " @ " + at;
    }
  }

  public static Env productionEnv() {
    // The dark feature is in milliseconds, default 6 s, converted to nanoseconds: 6000 ms becomes
    // 6,000,000,000 ns.
    return () -> TimeUnit.MILLISECONDS.toNanos(DarkFeatures.getLong("structure.clusterSyncEventsManager.eventTimeout", TimeUnit.SECONDS.toMillis(6)));
  }

  public interface Env {
    long getEventTimeout(); // nanoseconds
  }

  /**
   * The codes are persisted in C_TYPE, so existing values must not change.
   */
  enum EventRecordType {
    ISSUE_UPDATED       (1), // {@link IssueChangeEvent} with any other type
    LINK_ADDED          (2), // {@link LinkChangeEvent} with type LINK_CREATED
    LINK_REMOVED        (3), // {@link LinkChangeEvent} with type LINK_DELETED
    EPIC_CHANGED        (4), // {@link IssueChangeEvent} with type GH_EPIC_UPDATED
    RANK_CHANGED        (5), // {@link IssueChangeEvent} with type GH_RANK_UPDATED
    ISSUE_DELETED       (6), // {@link IssueChangeEvent} with type ISSUE_DELETED
    AUTOSYNC_ENABLED  (126), // some autosync was enabled
    RESYNC_REQUEST    (127); // {@link SyncInstanceData} recalculation request

    private final int myCode;

    EventRecordType(int code) {
      myCode = code;
    }

    public int getCode() {
      return myCode;
    }

    /**
     * Linear scan over the constants. An unknown code fails the assertion and otherwise returns
     * null.
     */
    public static EventRecordType fromCode(int code) {
      for (EventRecordType type : values()) {
        if (type.getCode() == code) return type;
      }
      assert false : code;
      return null;
    }
  }
}
