/*
 * Records Jira change events, resync requests and autosync-enabled markers as rows of the
 * SyncEventAO table. Each row holds a numeric type code, JSON-encoded data, a timestamp and the
 * running sync instance id. drainEvents streams every row in ID order, decodes each one into the
 * caller's collections through decodeEvent and the map and list helpers, and then deletes the rows
 * it read in fixed-size batches. Structure events are not stored here; they are read on demand
 * from HistoryService by version range. Each encode helper must agree with its decode helper on
 * map keys and list positions.
 */
package com.almworks.jira.structure.services2g.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterables;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.sync.SyncEvent;
import com.almworks.jira.structure.services2g.entity.SyncEventAO;
import com.almworks.jira.structure.services2g.entity.SyncInstanceAO;
import com.almworks.jira.structure.services2g.history.HistoryService;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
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
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSyncEventsManager implements SyncEventsManager {
  private static final Logger log = LoggerFactory.getLogger(ClusterSyncEventsManager.class);

  /**
   * Wraps each history entry as a structure sync event; getStructureEvents uses it through
   * arrayList to convert the whole list of entries.
   */
  private static final La<HistoryEntry, SyncEvent.Structure> HISTORY_ENTRY_TO_SYNC_EVENT =
    new La<HistoryEntry, SyncEvent.Structure>() {
      @Override
      public SyncEvent.Structure la(HistoryEntry entry) {
        return new SyncEvent.Structure(entry);
      }
    };

  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final ObjectMapper myObjectMapper;
  private final HistoryService myHistoryService;

  // number of event IDs deleted by a single statement
  private final int myDeleteBatchSize = Integer.getInteger("structure.sync.deleteEventsBatchSize", 100);
  /**
   * Lazily built DELETE statement with exactly myDeleteBatchSize placeholders, reused for every
   * full batch in removeEvents.
   */
  private final StrongLazyReference<String> myDeleteBatchSql;

  public ClusterSyncEventsManager(AOHelper ao, StructureDatabaseProvider dbProvider, HistoryService historyService) {
    myActiveObjects = ao;
    myDbProvider = dbProvider;
    myHistoryService = historyService;
    myObjectMapper = new ObjectMapper();
    // Built here because the placeholder count depends on myDeleteBatchSize, which its field
    // initializer has already set by the time the constructor body runs.
    myDeleteBatchSql = createDeleteBatchSql(myDeleteBatchSize);
  }

  @Override
  public void recordJiraEvent(JiraChangeEvent event) {
    // Link events are stored as a map of link type, source and destination ids; issue events are
    // stored as the bare issue id.
    EventRecordType type = getEventRecordType(event.getChangeType());
    if(event instanceof LinkChangeEvent) {
      createDbRecord(type, linkEventToMap((LinkChangeEvent) event));
    } else if(event instanceof IssueChangeEvent) {
      createDbRecord(type, ((IssueChangeEvent) event).getIssueId());
    } else {
      // Any other event kind fails the assertion when assertions are enabled; otherwise only the
      // first issue of the sorted list is recorded, and nothing is recorded when no issue is
      // affected.
      assert false : event.getChangeType() + " " + event;
      LongList affectedIssuesSorted = event.getAffectedIssuesSorted();
      if(!affectedIssuesSorted.isEmpty()) {
        createDbRecord(type, affectedIssuesSorted.get(0));
      }
    }
  }

  /**
   * Every change type without a case falls back to ISSUE_UPDATED, so decodeEvent rebuilds it as
   * JiraChangeType.ISSUE_UPDATED rather than as its original type.
   */
  private static EventRecordType getEventRecordType(JiraChangeType changeType) {
    switch(changeType) {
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

  @Override
  public void recordStructureEvent(HistoryEntry event) {
    // structure events are read from the history service
  }

  @Override
  public void recordResyncRequest(SyncInstanceData data) {
    createDbRecord(EventRecordType.RESYNC_REQUEST, resyncRequestToMap(data));
  }

  @Override
  public void recordAutosyncEnabled(long syncInstanceId) {
    // The history version of the instance's structure is captured now, so the drain side learns
    // which version autosync was enabled at.
    SyncInstanceAO instance = myActiveObjects.get(SyncInstanceAO.class, (int) syncInstanceId);
    int latestHistoryVersion = getLatestHistoryVersion(instance.getStructureId());
    // The record is the list [instanceId, version], which autosyncEnabledFromList reads back by
    // position.
    createDbRecord(EventRecordType.AUTOSYNC_ENABLED, autosyncEnabledToList(syncInstanceId, latestHistoryVersion));
  }

  @Override
  public void drainEvents(final WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
    final Collection<SyncInstanceData> oneTimeResyncRequests, Collection<SyncEvent.Jira> jiraEvents,
    Collection<SyncEvent.Structure> structureEvents, final WritableLongIntMap enabledAutosyncs)
  {
    // IDs of the rows read so far; whatever is here is deleted in the finally block, even when
    // streaming fails partway.
    final LongArray ids = new LongArray();
    // Jira events are buffered here and reach the caller only after streaming and deletion
    // succeed, so a failed drain adds none to jiraEvents. Resync requests and autosync entries, by
    // contrast, go straight into the caller's collections as rows are decoded.
    final List<SyncEvent.Jira> jiraEventsToAdd = new ArrayList<SyncEvent.Jira>();
    RuntimeException thrown = null;
    // events are processed in the order of their IDs
    try {
      myActiveObjects.stream(SyncEventAO.class, myActiveObjects.selectAllFields(SyncEventAO.class).order(myActiveObjects.ascending("ID").toString()), new EntityStreamCallback<SyncEventAO, Integer>() {
        @Override
        public void onRowRead(SyncEventAO ao) {
          decodeEvent(ao, instanceResyncRequests, oneTimeResyncRequests, jiraEventsToAdd, enabledAutosyncs);
          // The ID is added after decoding, so a row whose decoding throws is not deleted and
          // stays in the table for the next drain.
          ids.add(ao.getID());
        }
      });
    } catch(RuntimeException e) {
      // The stream's exception is kept so that the caller sees it rather than any later deletion
      // error.
      thrown = e;
      throw e;
    } finally {
      try {
        removeEvents(ids);
      } catch(RuntimeException e) {
        // A deletion error is reported only when streaming itself succeeded.
        if(thrown == null) {
          thrown = e;
        }
      }
      if(thrown != null) {
        throw thrown;
      }
    }

    // Sorted by SyncEvent.Jira's own ordering before being appended.
    Collections.sort(jiraEventsToAdd);
    jiraEvents.addAll(jiraEventsToAdd);
  }

  @Override
  public List<SyncEvent.Structure> getStructureEvents(long structureId, int fromVersion, int toVersion) {
    return HISTORY_ENTRY_TO_SYNC_EVENT.arrayList(myHistoryService.getHistoryEntries(structureId, fromVersion, toVersion));
  }

  @Override
  public int getLatestHistoryVersion(long structureId) {
    return myHistoryService.getLatestHistoryEntryVersion(structureId);
  }

  /**
   * Nothing is written when data is null or when it serializes to null or an empty string;
   * encodeData returns null when serialization fails.
   */
  private void createDbRecord(EventRecordType type, Object data) {
    if(data == null) {
      return;
    }

    String dataEncoded = encodeData(data);
    if(StringUtils.isEmpty(dataEncoded)) {
      return;
    }
    int typeCode = type.getCode();
    long timestamp = System.currentTimeMillis();
    // Tags the row with whatever id RunningSyncInstanceId reports, possibly null; jiraEvent later
    // reads it back together with the timestamp.
    Long runningSyncInstanceId = RunningSyncInstanceId.get();
    myActiveObjects.create(SyncEventAO.class, new DBParam("C_TYPE", typeCode), new DBParam("C_DATA", dataEncoded), new DBParam("C_TIMESTAMP", timestamp), new DBParam("C_SYNC_INSTANCE", runningSyncInstanceId));
  }

  private void decodeEvent(SyncEventAO ao, WritableLongObjMap<SyncInstanceData> instanceResyncRequests,
    Collection<SyncInstanceData> oneTimeResyncRequests, List<SyncEvent.Jira> jiraEvents,
    WritableLongIntMap enabledAutosyncs)
  {
    // A code with no matching constant yields null, and the row is skipped here but still deleted
    // by drainEvents.
    EventRecordType type = EventRecordType.fromCode(StructureUtil.nni(ao.getType()));
    if(type == null) {
      log.warn("Unknown sync event type {}", ao.getType());
      return;
    }
    JiraChangeType jiraChangeType = null;
    switch(type) {
      case RESYNC_REQUEST:
        SyncInstanceData data = resyncRequestFromMap(decodeData(ao.getData(), Map.class));
        if(data != null) {
          // A nonzero instance id keys the request by instance, so a later row for the same
          // instance replaces an earlier one; because rows arrive in ID order, the newest request
          // wins. Id 0 marks a one-time request, and every such request is kept.
          if(data.instanceId != 0) {
            SyncInstanceData expunged = instanceResyncRequests.put(data.instanceId, data);
            if(expunged != null) {
              log.info("expunged resync request {}", expunged);
            }
          } else {
            oneTimeResyncRequests.add(data);
          }
        }
        return;
      case AUTOSYNC_ENABLED:
        Pair<Long, Integer> autosyncEnabled = autosyncEnabledFromList(decodeData(ao.getData(), List.class));
        if(autosyncEnabled != null) {
          // A later autosync record for the same instance likewise overwrites the version recorded
          // earlier.
          enabledAutosyncs.put(autosyncEnabled.left(), autosyncEnabled.right());
        }
        return;
      // The cases fall through: the first case entered sets jiraChangeType, and the later null
      // checks leave it alone. For example, EPIC_CHANGED sets GH_EPIC_UPDATED, skips the three
      // following assignments and reaches the issue-id decoding under ISSUE_UPDATED.
      case EPIC_CHANGED:
        if(jiraChangeType == null) {
          jiraChangeType = JiraChangeType.GH_EPIC_UPDATED;
        }
      case RANK_CHANGED:
        if(jiraChangeType == null) {
          jiraChangeType = JiraChangeType.GH_RANK_UPDATED;
        }
      case ISSUE_DELETED:
        if(jiraChangeType == null) {
          jiraChangeType = JiraChangeType.ISSUE_DELETED;
        }
      case ISSUE_UPDATED:
        if(jiraChangeType == null) {
          jiraChangeType = JiraChangeType.ISSUE_UPDATED;
        }
        long issueId = StructureUtil.nnl(decodeData(ao.getData(), Long.class));
        // An issue id of 0 produces no event.
        if(issueId != 0) {
          jiraEvents.add(jiraEvent(ao, new IssueChangeEvent(jiraChangeType, issueId)));
        }
        return;
      // LINK_ADDED falls into LINK_REMOVED in the same way and keeps LINK_CREATED.
      case LINK_ADDED:
        if(jiraChangeType == null) {
          jiraChangeType = JiraChangeType.LINK_CREATED;
        }
      case LINK_REMOVED:
        if(jiraChangeType == null) {
          jiraChangeType = JiraChangeType.LINK_DELETED;
        }
        LinkChangeEvent linkChangeEvent = linkEventFromMap(jiraChangeType, decodeData(ao.getData(), Map.class));
        if(linkChangeEvent != null) {
          jiraEvents.add(jiraEvent(ao, linkChangeEvent));
        }
        return;
    }
    // Reached only by a type with no case here, so those rows are logged and then deleted
    // unprocessed.
    log.warn("Unknown sync event. Type: {}, data: {}", type, ao.getData());
  }

  private String encodeData(Object data) {
    try {
      return myObjectMapper.writeValueAsString(data);
    } catch (IOException e) {
      log.warn("Cannot serialize event data {}", data);
      return null;
    }
  }

  private <T> T decodeData(String encoded, Class<T> dataClass) {
    try {
      // Jackson reads JSON integers in untyped maps and lists as Integer or Long depending on
      // their size, which is why the helpers below cast to Number rather than to Long.
      return myObjectMapper.readValue(encoded, dataClass);
    } catch (IOException e) {
      log.warn("Cannot deserialize event data for type " + dataClass + " " + encoded, e);
      return null;
    }
  }

  private static Map<String, Long> linkEventToMap(LinkChangeEvent linkEvent) {
    // These keys must match the ones read by linkEventFromMap.
    return ImmutableMap.of(
      "linkTypeId", linkEvent.getLinkTypeId(),
      "sourceId", linkEvent.getSourceId(),
      "destinationId", linkEvent.getDestinationId());
  }

  private static LinkChangeEvent linkEventFromMap(JiraChangeType changeType, Map map) {
    try {
      // A missing key gives a null that toLong dereferences, and a non-numeric value fails the
      // cast; either way the event is logged and dropped.
      return new LinkChangeEvent(changeType, toLong(map.get("linkTypeId")), toLong(map.get("sourceId")),
        toLong(map.get("destinationId")));
    } catch(NullPointerException | ClassCastException e) {
      log.warn("Cannot deserialize link event from " + map, e);
      return null;
    }
  }

  private static Map<String, Object> resyncRequestToMap(SyncInstanceData data) {
    // These keys must match the ones read by resyncRequestFromMap; processId is read back with
    // toLongNullable, so a null there comes back as a null process id.
    return ImmutableMap.<String, Object>builder()
      .put("instanceId", data.instanceId)
      .put("structureId", data.structureId)
      .put("moduleKey", data.moduleKey)
      .put("ownerKey", data.ownerKey)
      .put("parameters", StructureUtil.nn(data.parameters))
      .put("processId", StructureUtil.nnl(data.processId))
      .put("autosyncEnabled", data.autosyncEnabled)
      .put("scheduledResync", data.scheduledResync)
      .build();
  }

  @Nullable
  private static SyncInstanceData resyncRequestFromMap(Map map) {
    try {
      // Strings and booleans are cast directly, and a wrong type or any of the caught exceptions
      // turns the whole request into null.
      return new SyncInstanceData(toLong(map.get("instanceId")), toLong(map.get("structureId")),
        (String) map.get("moduleKey"), (String) map.get("ownerKey"), (String) map.get("parameters"),
        toLongNullable(map.get("processId")), (Boolean) map.get("autosyncEnabled"),
        (Boolean) map.get("scheduledResync"));
    } catch(ClassCastException | NullPointerException | IllegalArgumentException e) {
      log.warn("Cannot get sync instance data from {}", map);
      return null;
    }
  }

  private static List<Object> autosyncEnabledToList(long instanceId, int latestVersion) {
    // Position 0 holds the instance id and position 1 holds the history version.
    return ImmutableList.<Object>of(instanceId, latestVersion);
  }

  private static Pair<Long, Integer> autosyncEnabledFromList(List list) {
    try {
      // For example, [42, 7] yields (42, 7). [42, -1] fails toPositiveInt and a one-element list
      // fails get(1); both are logged and return null.
      return Pair.pair(toLong(list.get(0)), toPositiveInt(list.get(1)));
    } catch(NullPointerException | IndexOutOfBoundsException | IllegalArgumentException | ClassCastException e) {
      log.warn("cannot get enabled autosync data from {}", list);
      return null;
    }
  }

  private static long toLong(Object number) throws NullPointerException, ClassCastException {
    return ((Number) number).longValue();
  }

  private static Long toLongNullable(Object number) throws ClassCastException {
    return number == null ? null : toLong(number);
  }

  private static int toPositiveInt(Object number) throws ClassCastException, IllegalArgumentException, NullPointerException {
    // Zero passes; only negative values are rejected.
    int v = ((Number) number).intValue();
    if(v < 0) {
      throw new IllegalArgumentException(v + " < 0");
    }
    return v;
  }

  private static SyncEvent.Jira jiraEvent(SyncEventAO eventAO, JiraChangeEvent changeEvent) {
    // Uses the row's stored timestamp and sync instance id, so the event keeps the values it had
    // when it was recorded.
    return new SyncEvent.Jira(eventAO.getTimestamp(), eventAO.getSyncInstanceId(), changeEvent);
  }

  private StrongLazyReference<String> createDeleteBatchSql(int deleteBatchSize) {
    // For a size of 3 the placeholders are "?,?,?", giving DELETE FROM %s WHERE %s IN (?,?,?),
    // with the entity class and "ID" passed for the two %s slots.
    String placeholders = Joiner.on(",").join(Collections.nCopies(deleteBatchSize, "?"));
    return myActiveObjects.sql("DELETE FROM %s WHERE %s IN (" + placeholders + ")", SyncEventAO.class, "ID");
  }

  private void removeEvents(LongArray ids) {
    try {
      try (
        Connection connection = myActiveObjects.getConnection();
      ) {
        int n = ids.size();
        int batchStart = 0;
        try (
          PreparedStatement ps = myDbProvider.preparedStatement(connection, myDeleteBatchSql.get())
        ) {
          // Only whole batches go through the shared statement, and batchStart lives outside the
          // loop so it keeps the start of any leftover. With 250 ids and a batch size of 100, the
          // loop deletes 0–100 and 100–200, breaks at 200 because 300 > 250, and the remainder
          // below deletes the last 50. With exactly 200 ids, the loop ends at batchStart = 200 and
          // no remainder runs.
          for(; batchStart < n; batchStart += myDeleteBatchSize) {
            int batchEnd = batchStart + myDeleteBatchSize;
            if(batchEnd > n) {
              break;
            }
            deleteBatch(ids.subList(batchStart, batchEnd), ps);
          }
        }

        // the remainder that doesn't fill a whole batch gets a statement of its own size
        if(batchStart < n) {
          try (
            PreparedStatement ps = myDbProvider.preparedStatement(connection, createDeleteBatchSql(n - batchStart).get())
          ) {
            deleteBatch(ids.subList(batchStart, n), ps);
          }
        }
      }
    } catch(SQLException e) {
      // The failure is logged rather than thrown, so drainEvents completes and the undeleted rows
      // are read again by the next drain.
      log.warn("Sync events have not been cleared and will be processed twice", e);
    }
  }

  private static void deleteBatch(LongList ids, PreparedStatement ps) throws SQLException {
    for(LongListIterator id : LongIterables.fromListIterator(ids.iterator())) {
      // JDBC parameters are 1-based, so list index 0 binds parameter 1.
      ps.setLong(id.index() + 1, id.value());
    }
    int rr = 0;
    SQLException sqlException = null;
    try {
      rr = ps.executeUpdate();
    } catch(SQLException e) {
      sqlException = e;
    }
    // An execution error is not rethrown: it leaves rr at 0 and is reported only through this
    // warning, with the whole batch counted as not cleared.
    if(rr != ids.size()) {
      log.warn("Not all sync events have been cleared - some event might be processed twice (" + (ids.size() - rr) +
        ")", sqlException);
    }
  }

  /**
   * The codes are persisted in C_TYPE, so changing one would misread rows that are already stored.
   */
  enum EventRecordType {
    ISSUE_UPDATED(1),
    LINK_ADDED(2),
    LINK_REMOVED(3),
    EPIC_CHANGED(4),
    RANK_CHANGED(5),
    ISSUE_DELETED(6),
    AUTOSYNC_ENABLED(126),
    RESYNC_REQUEST(127);

    private final int myCode;

    EventRecordType(int code) {
      myCode = code;
    }

    public int getCode() {
      return myCode;
    }

    /**
     * Linear scan over the constants; an unknown code fails the assertion when assertions are
     * enabled and otherwise returns null.
     */
    public static EventRecordType fromCode(int code) {
      for(EventRecordType type : EventRecordType.values()) {
        if(type.getCode() == code) {
          return type;
        }
      }
      assert false : code;
      return null;
    }
  }
}
