/*
 * Buffers synchronizer audit records in memory and writes them to the database in batches, then
 * reads them back as groups sorted newest first. recordActions queues an ActionGroup stamped with
 * the current time. A system job, scheduled by startComponent, drains the queue on each run and
 * writes each group as one header row (group id 0) followed by one row per action whose group id
 * is the header's generated ID. getActions streams the matching rows through ActionCollector,
 * which joins actions to their header by that ID. The queue is the only state shared between
 * recording threads and the job thread.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.LoggingUtils;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.SyncAuditRecordAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedSyncAuditLog extends LifecycleAwareComponent implements SyncAuditLog {
  private static final Logger log = LoggerFactory.getLogger(AOBasedSyncAuditLog.class);

  private final AOHelper myActiveObjects;
  private final StructureJobManager myJobManager;

  /**
   * Filled by any thread calling recordActions and emptied by the job thread; LinkedBlockingQueue
   * lets add and drainTo run at the same time, and ensurePendingActionGroupsBufferSize caps its
   * size because the queue itself has no bound.
   */
  private final BlockingQueue<ActionGroup> myPendingActionGroups = new LinkedBlockingQueue<>();

  private static final Comparator<ActionGroup> BY_TIMESTAMP_DESC = new Comparator<ActionGroup>() {
    @Override
    public int compare(ActionGroup o1, ActionGroup o2) {
      // Negating the result reverses the order so that larger timestamps, which are newer, come
      // first; Long.compare returns only -1, 0 or 1, so the negation cannot overflow.
      return -Long.compare(o1.getTimestamp(), o2.getTimestamp());
    }
  };

  /**
   * 0 - do not write pending records at all
   */
  private final long myPendingRecordsWriteInterval = DarkFeatures.getLong("structure.sync.audit.pendingRecordsWriteInterval", TimeUnit.SECONDS.toMillis(30));

  /**
   * Counted in queued groups, not in action rows, so one group with many actions still counts as a
   * single entry.
   */
  private static final int MAX_PENDING_RECORDS = 1_000_000;

  private final StructureJob myWritePendingActionsJob = new SystemStructureJob() {
    @Override
    protected void doJob() throws Exception {
      writePendingActionGroups();
    }
  };

  public AOBasedSyncAuditLog(AOHelper ao, StructureJobManager jobManager) {
    myActiveObjects = ao;
    myJobManager = jobManager;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  @Override
  protected void startComponent() {
    if (myPendingRecordsWriteInterval > 0) {
      try {
        // The interval serves as both the first delay and the period, so with the default of 30000
        // ms the first write happens 30 s after start and then every 30 s.
        myJobManager.schedule(myPendingRecordsWriteInterval, myPendingRecordsWriteInterval, myWritePendingActionsJob);
      } catch (StructureJobException e) {
        log.warn("cannot start " + this + ": synchronizer audit log will not be updated");
      }
    } else {
      log.warn(this + " is disabled via system property");
    }
  }

  @Override
  public void recordActions(@NotNull SyncInstance syncInstance, @Nullable MapObject description, @Nullable List<MapObject> actions) {
    recordActions(syncInstance.getId(), syncInstance.getSynchronizerModuleKey(), syncInstance.getStructureId(), description, actions);
  }

  @Override
  public void recordActions(long syncInstanceId, @NotNull String syncModuleKey, long structureId, @Nullable MapObject description, @Nullable List<MapObject> actions) {
    // for now, just add to queue
    if (myPendingRecordsWriteInterval == 0) {
      log.info("Ignoring synchronizer actions: component disabled");
      return;
    }
    // Trimming runs before the add, so the queue can hold MAX_PENDING_RECORDS + 1 groups for a
    // moment; at a size of 1,000,003, for example, the three oldest groups are polled from the
    // head and lost.
    ensurePendingActionGroupsBufferSize();
    // The time is taken when the group is recorded, not when it is written, so stored rows keep
    // the time of the sync even though they may reach the database up to one interval later.
    long timestamp = System.currentTimeMillis();
    if (actions == null) {
      // Normalising null here means the writer and the empty check in writePendingActionGroups
      // never have to handle a null list.
      actions = Collections.emptyList();
    }
    myPendingActionGroups.add(new ActionGroup(syncInstanceId, syncModuleKey, structureId, timestamp, description, actions));
  }

  private void ensurePendingActionGroupsBufferSize() {
    int nExtraRecords = myPendingActionGroups.size() - MAX_PENDING_RECORDS;
    if (nExtraRecords > 0) {
      log.error("Dropping " + nExtraRecords + " audit records because there are too many pending records");
      while (nExtraRecords-- > 0) {
        myPendingActionGroups.poll();
      }
    }
  }

  private void writePendingActionGroups() {
    if (myPendingActionGroups.isEmpty())
      return;

    // Returning before the drain leaves every queued group in place for the next run, so nothing
    // is lost while the store is locked.
    if (myActiveObjects.isLocked())
      return;

    List<ActionGroup> pendingGroups = new ArrayList<>();
    // drainTo takes a snapshot; groups added while this loop is writing wait for the next run.
    myPendingActionGroups.drainTo(pendingGroups);
    boolean writeEmptyGroups = isWritingEmptyGroups();
    for (ActionGroup pendingGroup : pendingGroups) {
      if (writeEmptyGroups || !pendingGroup.getActions().isEmpty())
        writeActionGroup(pendingGroup);
    }
  }

  private static boolean isWritingEmptyGroups() {
    // The flag is read on every call, so a change takes effect on the next drain without a
    // restart.
    return DarkFeatures.getBoolean("structure.sync.audit.writingEmptyGroups");
  }

  @Override
  public boolean isActionGroupRecorded(@Nullable List<MapObject> actions) {
    // Uses the same rule as the filter in writePendingActionGroups, so callers can tell beforehand
    // whether a group would be stored.
    boolean hasActions = actions != null && !actions.isEmpty();
    return hasActions || isWritingEmptyGroups();
  }

  private void writeActionGroup(ActionGroup actionGroup) {
    long syncInstanceId = actionGroup.getSyncInstanceId();
    // An empty module key is stored as null; the reader passes it back through StructureUtil.nn.
    final String moduleKey = StringUtils.isEmpty(actionGroup.getSyncModuleKey()) ? null : actionGroup.getSyncModuleKey();
    long structureId = actionGroup.getStructureId();
    long timestamp = actionGroup.getTimestamp();
    final MapObject descriptionObject = actionGroup.getDescription();
    String descriptionString = descriptionObject == null ? null : descriptionObject.toString();
    // The header must be created first because its generated ID becomes the group id of every
    // action row below; a group id of 0 marks a row as a header.
    SyncAuditRecordAO record = myActiveObjects.create(SyncAuditRecordAO.class,
            new DBParam("C_SYNC_INSTANCE", syncInstanceId),
            new DBParam("C_SYNC_MODULE_KEY", moduleKey),
            new DBParam("C_STRUCTURE_ID", structureId),
            new DBParam("C_TIMESTAMP", timestamp),
            new DBParam("C_GROUP_ID", 0),
            new DBParam("C_DATA", descriptionString));
    int groupId = record.getID();
    for (MapObject action : actionGroup.getActions()) {
      // Null entries are skipped, so a group may store fewer action rows than the list it was
      // given.
      if (action == null)
        continue;
      String actionString = action.toString();
      // Action rows carry no module key; the reader takes the key from the header only.
      myActiveObjects.create(SyncAuditRecordAO.class,
              new DBParam("C_SYNC_INSTANCE", syncInstanceId),
              new DBParam("C_STRUCTURE_ID", structureId),
              new DBParam("C_TIMESTAMP", timestamp),
              new DBParam("C_GROUP_ID", groupId),
              new DBParam("C_DATA", actionString));
    }
  }

  @Override
  public List<ActionGroup> getActions(long syncInstanceId, long structureId, long timestampFrom, long timestampTo) {
    ImmutableList.Builder<AOHelper.Where> wheres = ImmutableList.builder();
    // A non-positive id or an extreme timestamp means no filter, so getActions(0, 5,
    // Long.MIN_VALUE, Long.MAX_VALUE) filters on structure 5 alone.
    if (syncInstanceId > 0)
      wheres.add(AOHelper.whereEq("C_SYNC_INSTANCE", syncInstanceId));
    if (structureId > 0)
      wheres.add(AOHelper.whereEq("C_STRUCTURE_ID", structureId));
    if (timestampFrom > Long.MIN_VALUE)
      wheres.add(AOHelper.whereGtEq("C_TIMESTAMP", timestampFrom));
    if (timestampTo < Long.MAX_VALUE)
      wheres.add(AOHelper.whereLtEq("C_TIMESTAMP", timestampTo));

    ImmutableList<AOHelper.Where> wheresList = wheres.build();
    Query query = myActiveObjects.selectWhere(SyncAuditRecordAO.class, true, wheresList.toArray(new AOHelper.Where[wheresList.size()]));
    // The limit counts rows, not groups, so a group near the limit can come back with only part of
    // its actions, and actions whose header was not read stay in actionsByGroup and are never
    // returned.
    query.limit(getEntriesQueryLimit());
    ActionCollector actionCollector = new ActionCollector();
    myActiveObjects.stream(SyncAuditRecordAO.class, query, actionCollector);
    // An action group copies its actions when made, so the groups are made again with the actions read after them.
    for (int i = 0; i < actionCollector.actionGroups.size(); i++) {
      ActionGroup g = actionCollector.actionGroups.get(i);
      // groupIds and actionGroups are appended together in onRowRead, so index i in one always
      // matches index i in the other.
      actionCollector.actionGroups.set(i, new ActionGroup(g.getSyncInstanceId(), g.getSyncModuleKey(), g.getStructureId(),
        g.getTimestamp(), g.getDescription(), actionCollector.actionsByGroup.get(actionCollector.groupIds.get(i))));
    }
    // Collections.sort is stable, so groups with the same timestamp keep the order in which they
    // were read.
    Collections.sort(actionCollector.actionGroups, BY_TIMESTAMP_DESC);
    return actionCollector.actionGroups;
  }

  private int getEntriesQueryLimit() {
    return DarkFeatures.getInteger("structure.sync.audit.queryLimit", 10_000);
  }

  public void removeOldRecords(long timestampTo) {
    // The comparison is strict, so rows stamped exactly timestampTo are kept; a header and its
    // actions share one timestamp, so each group is deleted whole or kept whole.
    int deleted = myActiveObjects.delete(SyncAuditRecordAO.class, AOHelper.whereLt("C_TIMESTAMP", timestampTo));
    log.warn("Removed {} sync audit log records older than {}", deleted, timestampTo);
  }

  /**
   * Collects streamed rows into headers in read order, a matching list of their IDs, and one
   * action list per group id, which getActions joins afterwards.
   */
  private static class ActionCollector implements EntityStreamCallback<SyncAuditRecordAO, Integer> {
    final LongObjHppcOpenHashMap<List<MapObject>> actionsByGroup = new LongObjHppcOpenHashMap<>();
    final List<ActionGroup> actionGroups = new ArrayList<>();
    final LongArray groupIds = new LongArray();

    @Override
    public void onRowRead(SyncAuditRecordAO ao) {
      long id = ao.getID();
      long groupId = ao.getGroupId();
      // A header's own ID is the key of its group, so header and action rows both resolve to the
      // same key.
      if (groupId == 0)
        groupId = id;

      // The list is fetched or created before the header is seen, so actions read ahead of their
      // header still land in the group's list.
      @NotNull List<MapObject> actions = getActionsByGroup(groupId);
      // Only a header row has an ID equal to its group key; every other row is an action.
      if (id == groupId) {
        MapObject description = mapObject(ao.getData());
        actionGroups.add(new ActionGroup(ao.getSyncInstance(), StructureUtil.nn(ao.getSyncModuleKey()), ao.getStructureId(), ao.getTimestamp(), description, actions));
        groupIds.add(groupId);
      } else {
        MapObject action = mapObject(ao.getData());
        // Rows whose data is missing or does not parse yield null and are left out of the group.
        if (action != null)
          actions.add(action);
      }
    }

    @NotNull
    private List<MapObject> getActionsByGroup(long groupId) {
      List<MapObject> actions = actionsByGroup.get(groupId);
      if (actions == null) {
        actions = new ArrayList<>();
        actionsByGroup.put(groupId, actions);
      }
      return actions;
    }

    @Nullable
    private static MapObject mapObject(String json) {
      // A header written without a description has null data, and its group then has a null
      // description.
      if (json == null)
        return null;
      try {
        return new MapObject(new JSONObject(json));
      } catch (JSONException e) {
        LoggingUtils.warnExceptionIfDebug(log, "broken DB record", e);
        return null;
      }
    }
  }
}
