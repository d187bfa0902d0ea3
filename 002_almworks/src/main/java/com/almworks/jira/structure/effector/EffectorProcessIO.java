/*
 * Stores effector processes and their effect records in database tables and keeps three caches in
 * step with every write: processes by id, effect records by process id, and unacknowledged process
 * ids by user key. Each status change is a conditional UPDATE that matches only while the row is
 * in an expected status, so a transition method returns true only when exactly one row moved, and
 * checkUpdate then drops that cached process. The typical path is createNew (PENDING),
 * startCalculation (CALCULATING), finishCalculation (CALCULATED), toApplyingQueue (QUEUED),
 * pollForApplying (IN_PROGRESS), then complete or completeWithErrors. Reads go through cache
 * loaders that turn rows into objects with fromProcessAO.
 */
package com.almworks.jira.structure.effector;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.EffectRecordAO;
import com.almworks.jira.structure.db.EffectorProcessAO;
import com.almworks.jira.structure.util.ItemIdSerializer;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.structure.commons.db.AOHelper.whereEq;
import static com.almworks.structure.commons.db.AOHelper.whereIn;
import static com.almworks.structure.commons.db.AOHelper.whereLt;
import static com.almworks.structure.commons.platform.CommonCacheSettings.moderatelyExpiring;
import static com.almworks.structure.commons.platform.CommonCacheSettings.slowlyExpiring;
import static java.lang.String.format;

/** Persists effectors processes */
public class EffectorProcessIO implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(EffectorProcessIO.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * How many times pollForApplying picks the oldest queued process and tries to claim it before
   * giving up and returning null.
   */
  private static final int UPDATE_ATTEMPTS = 5;

  private final AOHelper myAOHelper;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ProcessHandleManager myProcessHandleManager;
  /**
   * Wraps each entry in Option so that an id with no row is cached as none, and getProcess turns
   * that into null.
   */
  private final Cache<Long, Option<EffectorProcess>> myProcessCache;
  private final Cache<Long, List<EffectRecord>> myRecordsCache;
  /**
   * Keyed by user key; holds the ids of that user's processes that are not yet acknowledged,
   * newest first, as loaded by RunningProcessesLoader.
   */
  private final Cache<String, LongList> myRunningProcessesCache;

  /**
   * Each template below gets the table name and column names filled into its %s slots in order;
   * the ? slots are bound by performUpdate in the order the callers pass their arguments, so the
   * argument order in each caller must match the SET columns and then the WHERE columns.
   */
  private final StrongLazyReference<String> mySetStatusAndStartTimeSql;
  private final StrongLazyReference<String> myUpdatePreviewSql;
  private final StrongLazyReference<String> mySetStatusAndPreviewAndFinishTimeSql;
  private final StrongLazyReference<String> mySetStatusAndPreviewAndQueuedAndFinishTimeSql;
  private final StrongLazyReference<String> mySetStatusAndQueuedSql;
  private final StrongLazyReference<String> mySetStatusAndQueuedAndAcknowledgedSql;
  private final StrongLazyReference<String> mySetStatusAndPreviewAndFinishTimeSqlIn;
  private final StrongLazyReference<String> mySetStatusAndPreviewAndFinishTimeSqlExcept;
  private final StrongLazyReference<String> myUpdateStatusesSql;
  private final StrongLazyReference<String> myPollStatusSql;
  private final StrongLazyReference<String> myRunningProcessesByUserKeySql;
  private final StrongLazyReference<String> mySetStatusAndFinishTimeWithNodeIdSql;
  private final StrongLazyReference<String> mySetStatusAndFinishTimeWithoutNodeIdSql;
  private final StrongLazyReference<String> mySetAcknowledgedSql;
  private final StrongLazyReference<String> myUpdateUserKeySql;
  private final StrongLazyReference<String> myProcessHandleIdsSql;

  /**
   * Tolerates unknown JSON properties, so stored parameters and previews with extra fields still
   * load in fromProcessAO.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();

  public EffectorProcessIO(AOHelper aoHelper, StructureDatabaseProvider databaseProvider,
    ItemTypeRegistry itemTypeRegistry, ProcessHandleManager processHandleManager, SyncToolsFactory syncToolsFactory)
  {
    myAOHelper = aoHelper;
    myDatabaseProvider = databaseProvider;
    myItemTypeRegistry = itemTypeRegistry;
    myProcessHandleManager = processHandleManager;
    myProcessCache = syncToolsFactory.getCache("effectorProcess",
      slowlyExpiring("structure.effectorProcess.cache.timeout"), new EffectorProcessLoader());
    myRecordsCache = syncToolsFactory.getCache("effectRecords",
      moderatelyExpiring("structure.effectRecords.cache.timeout"), new EffectRecordsLoader());
    myRunningProcessesCache = syncToolsFactory.getCache("runningEffectorProcesses",
      slowlyExpiring("structure.runningEffectorProcesses.cache.timeout"), new RunningProcessesLoader());

    mySetStatusAndStartTimeSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?", EffectorProcessAO.class,
      "C_STATUS", "C_START_TIME", "ID", "C_STATUS");
    myUpdatePreviewSql = aoHelper.sql("UPDATE %s SET %s = ? WHERE %s = ? AND %s = ?", EffectorProcessAO.class,
      "C_EFFECTOR_PREVIEW", "ID", "C_STATUS");
    mySetStatusAndPreviewAndFinishTimeSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?", EffectorProcessAO.class,
      "C_STATUS", "C_EFFECTOR_PREVIEW", "C_FINISH_TIME", "ID", "C_STATUS");
    mySetStatusAndPreviewAndQueuedAndFinishTimeSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?", EffectorProcessAO.class,
      "C_STATUS", "C_EFFECTOR_PREVIEW", "C_FINISH_TIME", "C_QUEUED", "ID", "C_STATUS");
    mySetStatusAndQueuedSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?", EffectorProcessAO.class,
      "C_STATUS", "C_QUEUED", "ID", "C_STATUS");
    mySetStatusAndQueuedAndAcknowledgedSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?",
      EffectorProcessAO.class, "C_STATUS", "C_QUEUED", "C_ACKNOWLEDGED", "ID", "C_STATUS");
    mySetStatusAndPreviewAndFinishTimeSqlIn = aoHelper.sql("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s IN (?, ?)", EffectorProcessAO.class,
      "C_STATUS", "C_EFFECTOR_PREVIEW", "C_FINISH_TIME", "ID", "C_STATUS");
    mySetStatusAndPreviewAndFinishTimeSqlExcept = aoHelper.sql("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s NOT IN (?, ?)",
      EffectorProcessAO.class, "C_STATUS", "C_EFFECTOR_PREVIEW", "C_FINISH_TIME", "ID", "C_STATUS");
    myUpdateStatusesSql = aoHelper.sql("UPDATE %s SET %s = ? WHERE %s IN (?, ?)", EffectorProcessAO.class,
      "C_STATUS", "C_STATUS");
    // Unlike the other templates, this one puts the status condition before the id: the WHERE
    // clause is C_STATUS = ? AND ID = ?, which is why pollForApplying passes QUEUED before the
    // process id.
    myPollStatusSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?", EffectorProcessAO.class,
      "C_STATUS", "C_START_TIME", "C_FINISH_TIME", "C_STATUS", "ID");
    // Selects only rows whose acknowledged flag equals the bound value; RunningProcessesLoader
    // binds false.
    myRunningProcessesByUserKeySql = aoHelper.sql("SELECT %s FROM %s WHERE %s = ? AND %s = ? ORDER BY %s DESC", "ID",
      EffectorProcessAO.class, "C_USER_KEY", "C_ACKNOWLEDGED", "C_CREATED");
    mySetStatusAndFinishTimeWithNodeIdSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s IN (?, ?)", EffectorProcessAO.class,
      "C_STATUS", "C_FINISH_TIME", "C_NODE_ID", "C_STATUS");
    // Used when no node id is given; it matches only rows that were stored with a null node id.
    mySetStatusAndFinishTimeWithoutNodeIdSql = aoHelper.sql("UPDATE %s SET %s = ?, %s = ? WHERE %s IS NULL AND %s IN (?, ?)", EffectorProcessAO.class,
      "C_STATUS", "C_FINISH_TIME", "C_NODE_ID", "C_STATUS");
    mySetAcknowledgedSql = aoHelper.sql("UPDATE %s SET %s = ? WHERE %s = ? AND %s IN (?, ?, ?, ?)", EffectorProcessAO.class,
      "C_ACKNOWLEDGED", "ID", "C_STATUS");
    myUpdateUserKeySql = aoHelper.sql("UPDATE %s SET %s = ? WHERE %s = ?", EffectorProcessAO.class,
      "C_USER_KEY", "C_USER_KEY");
    myProcessHandleIdsSql = aoHelper.sql("SELECT %s FROM %s", "C_PROCESS_HANDLE_ID", EffectorProcessAO.class);
  }

  /**
   * Returns null when no row exists for the id, because the loader caches Option.none for missing
   * rows; a loader failure surfaces as StorageSubsystemException.
   */
  public EffectorProcess getProcess(long processId) {
    try {
      return myProcessCache.get(processId).getOrNull();
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * Builds the list from cached ids and then looks up each process one by one, so an entry can be
   * null if a process was deleted after the id list was loaded.
   */
  public List<EffectorProcess> getRunningProcessesForUser(@NotNull ApplicationUser user) {
    try {
      LongList processIds = myRunningProcessesCache.get(user.getKey());
      List<EffectorProcess> processes = new ArrayList<>(processIds.size());
      processIds.forEach(pid -> processes.add(getProcess(pid.value())));
      return processes;
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * The user and status filters run in SQL, newest first. The structure filter runs in memory on
   * the converted processes, so passing only a structureId still loads every process row.
   */
  @NotNull
  public List<EffectorProcess> findProcesses(@Nullable String userKey, @Nullable EffectorProcess.Status status, @Nullable Long structureId) {
    List<AOHelper.Where> wheres = new ArrayList<>(2);
    if (userKey != null)
      wheres.add(AOHelper.whereEq("C_USER_KEY", userKey));
    if (status != null)
      wheres.add(AOHelper.whereEq("C_STATUS", status.name()));
    AOHelper.Sort sorter = myAOHelper.descending("C_CREATED");
    List<EffectorProcess> result = myAOHelper.findSorted(EffectorProcessAO.class, sorter, wheres.toArray(new AOHelper.Where[0])).
      stream().map(this::fromProcessAO).collect(Collectors.toList());
    if (structureId != null) {
      result = result.stream()
        .filter(process -> structureId.equals(EffectorProcessParameters.getStructureId(process)))
        .collect(Collectors.toList());
    }
    return result;
  }

  /**
   * Converts the parameter map to its JSON form, inserts a PENDING, unacknowledged row stamped
   * with the creation time and this node's id, and returns an object built from the inputs rather
   * than read back. The user's running list is invalidated because a new unacknowledged process
   * now belongs in it.
   */
  public EffectorProcess createNew(@NotNull Map<String, Object> params, @NotNull ApplicationUser user, long handleId) {
    StoredProcessParams storedParams = StoredProcessParams.fromProcessParams(params);
    String paramsJson = StructureUtil.toJson(storedParams);
    long id = myAOHelper.create(EffectorProcessAO.class,
      new DBParam("C_PARAMETERS", paramsJson),
      new DBParam("C_STATUS", EffectorProcess.Status.PENDING.name()),
      new DBParam("C_USER_KEY", user.getKey()),
      new DBParam("C_PROCESS_HANDLE_ID", handleId),
      new DBParam("C_CREATED", System.currentTimeMillis()),
      new DBParam("C_NODE_ID", CommonUtil.nodeId()),
      new DBParam("C_ACKNOWLEDGED", false)).getID();
    myProcessCache.invalidate(id);
    myRunningProcessesCache.invalidate(user.getKey());
    return new EffectorProcessImpl.Builder(id, handleId).setParameters(params).setUserKey(user.getKey())
      .setStatus(EffectorProcess.Status.PENDING).build();
  }

  /**
   * Moves PENDING to CALCULATING and records the start time; returns false without error when the
   * process was not PENDING, for example when it was already cancelled.
   */
  public boolean startCalculation(long processId) {
    int updated = performUpdate(mySetStatusAndStartTimeSql.get(), EffectorProcess.Status.CALCULATING, System.currentTimeMillis(), processId, EffectorProcess.Status.PENDING);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  /**
   * Moves CALCULATING to CALCULATED, storing the preview as JSON and the finish time; returns
   * false if the process had left CALCULATING, as happens after cancelCalculation.
   */
  public boolean finishCalculation(long processId, EffectorPreview preview) {
    String previewJson = StructureUtil.toJson(preview);
    int updated = performUpdate(mySetStatusAndPreviewAndFinishTimeSql.get(), EffectorProcess.Status.CALCULATED, previewJson,
      System.currentTimeMillis(), processId, EffectorProcess.Status.CALCULATING);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  /**
   * Replaces only the stored preview, and only while the row still has the caller's expected
   * status.
   */
  public boolean updatePreview(long processId, EffectorPreview preview, EffectorProcess.Status currentStatus) {
    String previewJson = StructureUtil.toJson(preview);
    int updated = performUpdate(myUpdatePreviewSql.get(), previewJson, processId, currentStatus);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  /**
   * Moves to QUEUED with a new preview, and writes the same timestamp as both the finish time and
   * the queued time; the queued time orders the queue in findFirstForApplying.
   */
  public boolean toApplyingQueueAndUpdateFinishTime(long processId, EffectorPreview preview, EffectorProcess.Status currentStatus) {
    String previewJson = StructureUtil.toJson(preview);
    long time = System.currentTimeMillis();
    int updated = performUpdate(mySetStatusAndPreviewAndQueuedAndFinishTimeSql.get(), EffectorProcess.Status.QUEUED,
      previewJson, time, time, processId, currentStatus);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  public boolean toApplyingQueue(long processId, EffectorProcess.Status currentStatus) {
    int updated = performUpdate(mySetStatusAndQueuedSql.get(), EffectorProcess.Status.QUEUED,
      System.currentTimeMillis(), processId, currentStatus);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  /**
   * Moves APPLY_INTERRUPTED back to QUEUED and resets the acknowledged flag to false, which puts
   * the process back into the owner's running list; that is why the running-processes cache is
   * invalidated after a successful update.
   */
  public boolean resumeInterrupted(long processId) {
    int updated = performUpdate(mySetStatusAndQueuedAndAcknowledgedSql.get(), EffectorProcess.Status.QUEUED,
      System.currentTimeMillis(), false,
      processId, EffectorProcess.Status.APPLY_INTERRUPTED);
    checkUpdate(processId, updated);
    if (updated == 1) {
      EffectorProcess process = getProcess(processId);
      if (process != null)
        myRunningProcessesCache.invalidate(process.getUserKey());
    }
    return updated == 1;
  }

  /**
   * Accepts a process that is either PENDING or CALCULATING and stores a preview that has a null
   * first argument and carries the error texts, so the failure reasons are readable later through
   * the preview.
   */
  public boolean failCalculation(long processId, List<I18nText> errors) {
    EffectorPreviewImpl preview = new EffectorPreviewImpl(null, errors);
    String previewJson = StructureUtil.toJson(preview);
    int updated = performUpdate(mySetStatusAndPreviewAndFinishTimeSqlIn.get(), EffectorProcess.Status.CALCULATION_FAILED,
      previewJson, System.currentTimeMillis(),
      processId, EffectorProcess.Status.PENDING, EffectorProcess.Status.CALCULATING);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  /**
   * The comparator places processes with no queued time first and otherwise orders them by queued
   * time ascending, so the oldest queued process is picked. For example, queued times 300, null
   * and 100 give the order null, 100, 300.
   */
  private EffectorProcessAO findFirstForApplying() {
    List<EffectorProcessAO> processes = myAOHelper.find(EffectorProcessAO.class, whereEq("C_STATUS", EffectorProcess.Status.QUEUED));
    if (processes.isEmpty())
      return null;
    processes.sort((p1, p2) -> {
      if (p1.getQueued() == null)
        return -1;
      if (p2.getQueued() == null)
        return 1;
      return Long.compare(p1.getQueued(), p2.getQueued());
    });
    return processes.get(0);
  }

  /**
   * Claims work by a conditional UPDATE from QUEUED to IN_PROGRESS that sets the start time and
   * clears the finish time. Zero updated rows means another thread or node claimed the same
   * process first, so the loop logs and tries the next oldest, up to UPDATE_ATTEMPTS times. On
   * success the cached entry is invalidated before it is read again, so the returned object shows
   * IN_PROGRESS.
   */
  @Nullable
  public EffectorProcess pollForApplying() throws Cache.LoadException {
    for (int attempts = UPDATE_ATTEMPTS; attempts > 0; attempts--) {
      EffectorProcessAO processAO = findFirstForApplying();
      if (processAO == null)
        return null;
      long processId = processAO.getID();
      int updated = performUpdate(myPollStatusSql.get(), EffectorProcess.Status.IN_PROGRESS,
        System.currentTimeMillis(), null, EffectorProcess.Status.QUEUED,
        processId);
      if (updated > 1) {
        clearCaches();
        throw new StorageSubsystemException("Error: several effector processes have been updated by the same id.");
      }
      if (updated == 1) {
        myProcessCache.invalidate(processId);
        return myProcessCache.get(processId).getOrNull();
      }
      considerateLogger.warn("concurrent-update", format(
        "Failed to start effects applying for a process #%s. Concurrent processes update has been detected. " +
          "Trying to apply the next preview...", processAO.getID()));
    }
    return null;
  }

  /**
   * @return number of rolled back unfinished applying processes
   */
  public int rollbackUnfinishedProcesses(boolean resume) {
    // With resume set, both status slots are IN_PROGRESS, so only running processes go back to
    // QUEUED. Without resume, both IN_PROGRESS and QUEUED processes become APPLY_INTERRUPTED. All
    // caches are cleared on any change because many rows for many users may have moved.
    int result;
    if (resume) {
      result = performUpdate(myUpdateStatusesSql.get(), EffectorProcess.Status.QUEUED,
        EffectorProcess.Status.IN_PROGRESS, EffectorProcess.Status.IN_PROGRESS);
      if (result > 0) {
        logger.info("{} unfinished jobs were found and sent back to the applying queue", result);
      }
    } else {
      result = performUpdate(myUpdateStatusesSql.get(), EffectorProcess.Status.APPLY_INTERRUPTED,
        EffectorProcess.Status.IN_PROGRESS, EffectorProcess.Status.QUEUED);
      if (result > 0) {
        logger.info("{} unfinished or queued jobs were found and marked interrupted", result);
      }
    }
    if (result > 0)
      clearCaches();
    return result;
  }

  public boolean complete(long processId) {
    return complete(processId, EffectorProcess.Status.COMPLETED);
  }

  public boolean completeWithErrors(long processId) {
    return complete(processId, EffectorProcess.Status.COMPLETED_WITH_ERRORS);
  }

  /**
   * Accepts any current status except the two stopped ones, so a cancelled process is not
   * overwritten as completed. It also writes null to the preview column, which drops the stored
   * preview.
   */
  private boolean complete(long processId, EffectorProcess.Status status) {
    int updated = performUpdate(mySetStatusAndPreviewAndFinishTimeSqlExcept.get(), status, null, System.currentTimeMillis(),
      processId, EffectorProcess.Status.CALCULATION_STOPPED, EffectorProcess.Status.APPLY_STOPPED);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  public boolean cancelCalculation(long processId) {
    return cancel(processId, EffectorProcess.Status.CALCULATION_STOPPED, EffectorProcess.Status.CALCULATING);
  }

  public boolean cancelApplying(long processId) {
    return cancel(processId, EffectorProcess.Status.APPLY_STOPPED, EffectorProcess.Status.IN_PROGRESS);
  }

  /**
   * Reuses the finish-time template with a null preview, so cancelling also discards any stored
   * preview; it returns false if the process was no longer in the expected status.
   */
  private boolean cancel(long processId, EffectorProcess.Status newStatus, EffectorProcess.Status currentStatus) {
    int updated = performUpdate(mySetStatusAndPreviewAndFinishTimeSql.get(),
      newStatus, null, System.currentTimeMillis(),
      processId, currentStatus);
    checkUpdate(processId, updated);
    return updated == 1;
  }

  /**
   * Stops every PENDING or CALCULATING process, either for the given node or for rows with no node
   * id, and returns how many rows changed. It clears all caches because the affected processes are
   * not known one by one.
   */
  public int cancelAllCalculatingProcesses(@Nullable String nodeId) {
    int updated;
    if (nodeId != null) {
      updated = performUpdate(mySetStatusAndFinishTimeWithNodeIdSql.get(), EffectorProcess.Status.CALCULATION_STOPPED,
        System.currentTimeMillis(), nodeId, EffectorProcess.Status.PENDING, EffectorProcess.Status.CALCULATING);
    } else {
      updated = performUpdate(mySetStatusAndFinishTimeWithoutNodeIdSql.get(), EffectorProcess.Status.CALCULATION_STOPPED,
        System.currentTimeMillis(), EffectorProcess.Status.PENDING, EffectorProcess.Status.CALCULATING);
    }
    if (updated > 0) {
      logger.info("{} unfinished calculating processes have been canceled", updated);
      clearCaches();
    }
    return updated;
  }

  /**
   * Selects only terminal applying statuses that finished before the timestamp. Effect records are
   * deleted only for processes whose own row was actually deleted, so records of a process that
   * changed status in the meantime are kept.
   */
  public void clearFinishedBefore(long timestamp) {
    List<EffectorProcessAO> processAOs = myAOHelper.find(EffectorProcessAO.class,
      whereLt("C_FINISH_TIME", timestamp),
      whereIn("C_STATUS", EnumSet.of(EffectorProcess.Status.COMPLETED, EffectorProcess.Status.COMPLETED_WITH_ERRORS,
          EffectorProcess.Status.APPLY_INTERRUPTED, EffectorProcess.Status.APPLY_STOPPED))
    );
    for (EffectorProcessAO processAO: processAOs) {
      if (deleteProcess(processAO)) {
        myAOHelper.delete(EffectRecordAO.class, whereEq("C_PROCESS_ID", processAO.getID()));
        myRecordsCache.invalidate((long) processAO.getID());
      }
    }
  }

  /**
   * Filters by creation time rather than finish time, since processes still pending or calculating
   * may have no finish time. Their effect records are not touched here.
   */
  public void clearCalculatingProcesses(long timestamp) {
    List<EffectorProcessAO> processAOs = myAOHelper.find(EffectorProcessAO.class,
      whereLt("C_CREATED", timestamp),
      whereIn("C_STATUS", EnumSet.of(EffectorProcess.Status.PENDING, EffectorProcess.Status.CALCULATING,
        EffectorProcess.Status.CALCULATED, EffectorProcess.Status.CALCULATION_STOPPED,
        EffectorProcess.Status.CALCULATION_FAILED))
    );
    processAOs.forEach(this::deleteProcess);
  }

  /**
   * Looks the process up first only to learn its user key for cache invalidation. The update
   * succeeds only for the four terminal statuses, so a process that is still running cannot be
   * acknowledged and stays in the running list.
   */
  public boolean acknowledge(long processId) {
    EffectorProcess process = getProcess(processId);
    if (process == null)
      return false;
    int updated = performUpdate(mySetAcknowledgedSql.get(), true, processId, EffectorProcess.Status.COMPLETED,
      EffectorProcess.Status.COMPLETED_WITH_ERRORS, EffectorProcess.Status.APPLY_INTERRUPTED,
      EffectorProcess.Status.APPLY_STOPPED);
    checkUpdate(processId, updated);
    if (updated == 1) {
      myRunningProcessesCache.invalidate(process.getUserKey());
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads the row directly instead of through the cache, so the status check uses the current
   * database value; deleteProcess then repeats that status in its WHERE clause.
   */
  public boolean deleteCalculated(long processId) {
    EnumSet<EffectorProcess.Status> statuses = EnumSet.of(EffectorProcess.Status.CALCULATED,
      EffectorProcess.Status.CALCULATION_STOPPED, EffectorProcess.Status.CALCULATION_FAILED);
    EffectorProcessAO processAO = myAOHelper.get(EffectorProcessAO.class, CommonUtil.toInt(processId));
    if (processAO != null && statuses.contains(EffectorProcess.Status.valueOf(processAO.getStatus())))
      return deleteProcess(processAO);
    return false;
  }

  /**
   * Loads the old user's processes before the bulk update so that each one's cached entry can be
   * invalidated afterwards; both users' running lists are invalidated because ids move from one to
   * the other.
   */
  public void changeProcessesUserKey(@NotNull String oldUserKey, @NotNull String newUserKey) {
    List<EffectorProcess> processes = findProcesses(oldUserKey, null, null);
    if (processes.isEmpty())
      return;
    int updated = performUpdate(myUpdateUserKeySql.get(), newUserKey, oldUserKey);
    if (updated > 0) {
      processes.forEach(p -> myProcessCache.invalidate(p.getId()));
      myRunningProcessesCache.invalidate(newUserKey);
      myRunningProcessesCache.invalidate(oldUserKey);
    }
  }

  /**
   * Deletes by id and by the status read earlier, so if the status changed concurrently nothing is
   * deleted and the process handle and caches are left as they were. On success it also deletes
   * the linked process handle.
   */
  private boolean deleteProcess(EffectorProcessAO processAO) {
    int deleted = myAOHelper.delete(EffectorProcessAO.class, whereEq("ID", processAO.getID()),
      whereEq("C_STATUS", processAO.getStatus()));
    if (deleted > 0) {
      myProcessHandleManager.delete(processAO.getProcessHandleId());
      myProcessCache.invalidate((long) processAO.getID());
      myRunningProcessesCache.invalidate(processAO.getUserKey());
      return true;
    }
    return false;
  }

  /**
   * Stores the message and the undo effect as JSON and the affected items as a JSON array of
   * serialized ids (null when there are none), then invalidates the process's cached record list
   * so the next read includes this record.
   */
  public void saveEffectRecord(EffectRecord record) {
    final long processId = record.getProcessId();
    final String message = StructureUtil.toJson(record.getEffectMessage());
    final String undoEffect = StructureUtil.toJson(record.getUndoEffect());
    final String affectedItems = serializeItemIds(record.getAffectedItems());
    myAOHelper.create(EffectRecordAO.class,
      new DBParam("C_PROCESS_ID", processId),
      new DBParam("C_EFFECT_MESSAGE", message),
      new DBParam("C_ERROR", record.isError()),
      new DBParam("C_UNDO_EFFECT", undoEffect),
      new DBParam("C_AFFECTED_ITEMS", affectedItems),
      new DBParam("C_TIMESTAMP", record.getTimestamp()),
      new DBParam("C_PREVIEW_INDEX", record.getPreviewIndex())
    );
    myRecordsCache.invalidate(processId);
  }

  @NotNull
  public List<EffectRecord> getEffectRecords(long processId) {
    try {
      return myRecordsCache.get(processId);
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @NotNull
  public List<Long> getProcessHandleIds() {
    return findIds(myProcessHandleIdsSql.get());
  }

  /**
   * Returns the number of rows changed, which the callers compare against 1 or check with
   * checkUpdate.
   */
  private int performUpdate(String updateSql, Object ... params) {
    return myAOHelper.updateWithSQL(updateSql, params);
  }

  /**
   * Opens its own connection, statement and result set and closes all three; it reads the first
   * column of each row as a long, so the query must select a single numeric column.
   */
  private List<Long> findIds(String sql, Object ... params) {
    List<Long> processIds = new ArrayList<>();
    try(Connection connection = myAOHelper.getConnection();
        PreparedStatement statement = myDatabaseProvider.preparedStatement(connection, sql);
        ResultSet rs = myDatabaseProvider.setParametersAndExecuteQuery(statement, params))
    {
      while (rs.next()) {
        processIds.add(rs.getLong(1));
      }
    } catch (SQLException e) {
      throw new StorageSubsystemException(e);
    }
    return processIds;
  }

  /**
   * Zero rows is not an error: the caller just returns false and the cache keeps its value, since
   * nothing changed. More than one row means the id matched several rows, so every cache is
   * cleared before the exception is thrown.
   */
  private void checkUpdate(long processId, int rowsChanged) {
    if (rowsChanged == 1) {
      myProcessCache.invalidate(processId);
    } else if (rowsChanged > 1){
      clearCaches();
      throw new StorageSubsystemException(format("Failed to update process #%s", processId));
    }
  }

  /**
   * A null parameters column leads to a null parameter map, and the preview is parsed into the
   * concrete preview class; the status string must match an enum constant or valueOf throws.
   */
  private EffectorProcess fromProcessAO(EffectorProcessAO processAO) {
    StoredProcessParams storedParams = StructureUtil.fromJson(processAO.getParameters(), StoredProcessParams.class, myObjectMapper);
    Map<String, Object> params = storedParams == null ? null : readParams(storedParams);
    EffectorPreview preview = StructureUtil.fromJson(processAO.getEffectorPreview(), EffectorPreviewImpl.class, myObjectMapper);
    return new EffectorProcessImpl.Builder(processAO.getID(), processAO.getProcessHandleId())
      .setParameters(params).setPreview(preview).setStatus(EffectorProcess.Status.valueOf(processAO.getStatus()))
      .setStartTime(processAO.getStartTime()).setFinishTime(processAO.getFinishTime())
      .setUserKey(processAO.getUserKey()).setAcknowledged(processAO.isAcknowledged())
      .build();
  }

  /**
   * Rebuilds the same map keys that fromProcessParams reads, turning the stored forest spec back
   * into a ForestSpec. Null fields are skipped, so a read-back map holds only the keys that had
   * values.
   */
  private Map<String, Object> readParams(StoredProcessParams stored) {
    Map<String, Object> map = new LinkedHashMap<>();
    ForestSpec forestSpec = stored.forestSpec == null? null : ForestSpec.fromRest(stored.forestSpec);
    putNotNull(map, "structureId", stored.structureId);
    putNotNull(map, "effectorInstances", stored.effectorInstances);
    putNotNull(map, "oneOffEffectorModuleKey", stored.effectorModuleKey);
    putNotNull(map, "oneOffParams", stored.effectorParams);
    putNotNull(map, "oneOffForestSpec", forestSpec);
    putNotNull(map, "revertedProcessId", stored.revertedProcessId);
    return map;
  }

  private void putNotNull(Map<String, Object> map, String key, Object value) {
    if (value != null) {
      map.put(key, value);
    }
  }

  /**
   * Called after bulk updates and after any update that matched more than one row, because the
   * affected ids and users are then not known individually.
   */
  @Override
  public void clearCaches() {
    myRecordsCache.invalidateAll();
    myProcessCache.invalidateAll();
    myRunningProcessesCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user.getKey());
  }

  public void clearUserCaches(@NotNull String userKey) {
    myRunningProcessesCache.invalidate(userKey);
  }

  /**
   * Loads by int id because the row id is an int; for an id with no row it logs a warning and
   * returns none, and that result is cached like any other.
   */
  private class EffectorProcessLoader implements Cache.Loader<Long, Option<EffectorProcess>> {
    @Override
    @NotNull
    public Option<EffectorProcess> load(@NotNull Long key) throws Exception {
      EffectorProcessAO ao = myAOHelper.get(EffectorProcessAO.class, CommonUtil.toInt(key));
      if (ao == null) {
        logger.warn("Cannot find a process with id = {}", key);
        return Option.none();
      }
      return Option.some(fromProcessAO(ao));
    }
  }

  private class EffectRecordsLoader implements Cache.Loader<Long, List<EffectRecord>> {
    @Override
    @NotNull
    public List<EffectRecord> load(@NotNull Long processId) throws Exception {
      // Returns the records in the order the find call gives them; an empty list is cached for a
      // process with no records.
      List<EffectRecordAO> records = myAOHelper.find(EffectRecordAO.class, AOHelper.whereEq("C_PROCESS_ID", processId));
      return records.stream().map(this::fromRecordAO).collect(Collectors.toList());
    }

    private EffectRecord fromRecordAO(EffectRecordAO recordAO) {
      I18nText message = readMessage(recordAO);
      StoredEffect undo = StructureUtil.fromJson(recordAO.getUndoEffect(), StoredEffect.class);
      List<ItemIdentity> affectedItems = deserializeItemIds(recordAO.getAffectedItems());
      return new EffectRecordImpl(recordAO.getProcessId(), message, recordAO.isError(), undo, affectedItems,
        recordAO.getTimestamp(), recordAO.getPreviewIndex());
    }

    /**
     * Parses the JSON twice: first as a plain map to check for the argumentsWithUserKeys key, then
     * into I18nTextUnresolved when that key is present and into I18nText otherwise.
     */
    private I18nText readMessage(EffectRecordAO recordAO) {
      Map<String, Object> message = StructureUtil.fromJson(recordAO.getEffectMessage());
      assert message != null;
      Class<? extends I18nText> cls = message.containsKey("argumentsWithUserKeys")? I18nTextUnresolved.class : I18nText.class;
      return StructureUtil.fromJson(recordAO.getEffectMessage(), cls);
    }
  }

  private class RunningProcessesLoader implements Cache.Loader<String, LongList> {
    @Override
    @NotNull
    public LongList load(@NotNull String userKey) throws Exception {
      // Binds the user key and acknowledged = false, so once a process is acknowledged it drops
      // out of the list on the next load.
      return LongArray.create(findIds(myRunningProcessesByUserKeySql.get(), userKey, false));
    }
  }

  /**
   * Returns null for an empty list, so the column stays null; deserializeItemIds maps null or an
   * empty array back to an empty list.
   */
  @Nullable
  private String serializeItemIds(List<ItemIdentity> itemIds) {
    List<String> serialized = itemIds.stream()
      .map(itemId -> ItemIdSerializer.serializeItemId(itemId, myItemTypeRegistry)).collect(Collectors.toList());
    return serialized.isEmpty()? null : StructureUtil.toJson(serialized);
  }

  @NotNull
  private List<ItemIdentity> deserializeItemIds(String itemIdsJson) {
    String[] serialized = StructureUtil.fromJson(itemIdsJson, String[].class);
    if (serialized == null || serialized.length == 0)
      return Collections.emptyList();
    return Arrays.stream(serialized)
      .map(input -> ItemIdSerializer.deserializeItemId(input, myItemTypeRegistry)).collect(Collectors.toList());
  }

  /**
   * The JSON form of the process parameter map. The JSON property names match the map keys used by
   * fromProcessParams and readParams, while the forest spec is held in its REST form.
   */
  public static class StoredProcessParams {
    public final Long structureId;
    @JsonDeserialize(contentAs = EffectorInstanceImpl.class)
    public final List<EffectorInstance> effectorInstances;
    public final String effectorModuleKey;
    public final Map<String, Object> effectorParams;
    public final RestForestSpec forestSpec;
    public final Long revertedProcessId;

    @JsonCreator
    private StoredProcessParams(@JsonProperty("structureId") Long structureId,
      @JsonProperty("effectorInstances") List<EffectorInstance> effectorInstances,
      @JsonProperty("oneOffEffectorModuleKey") String effectorModuleKey,
      @JsonProperty("oneOffParams") Map<String, Object> effectorParams,
      @JsonProperty("oneOffForestSpec") RestForestSpec forestSpec,
      @JsonProperty("revertedProcessId") Long revertedProcessId)
    {
      this.structureId = structureId;
      this.effectorInstances = effectorInstances;
      this.effectorModuleKey = effectorModuleKey;
      this.effectorParams = effectorParams;
      this.forestSpec = forestSpec;
      this.revertedProcessId = revertedProcessId;
    }

    /**
     * Casts each map value to its expected type, so a value of another type under one of these
     * keys causes a ClassCastException; missing keys become null fields.
     */
    static StoredProcessParams fromProcessParams(@NotNull Map<String, Object> params) {
      ForestSpec forestSpec = (ForestSpec) params.get("oneOffForestSpec");
      RestForestSpec restForestSpec = forestSpec == null? null : forestSpec.toRest();
      return new StoredProcessParams((Long) params.get("structureId"),
        (List<EffectorInstance>) params.get("effectorInstances"),
        (String) params.get("oneOffEffectorModuleKey"),
        (Map<String, Object>) params.get("oneOffParams"),
        restForestSpec,
        (Long) params.get("revertedProcessId"));
    }
  }
}
