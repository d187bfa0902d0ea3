/*
 * Manages installed structure synchronizers ("sync instances") and runs them. Instance definitions
 * are written through SyncInstanceIO, and each write then invalidates three caches: instances by
 * id, instance ids by structure, and the enabled set. A listener records Jira and structure
 * changes into SyncEventsManager. A periodically scheduled SynchronizationJob drains those events
 * and pending resync requests. It runs each started autosync instance incrementally over the
 * events it has not yet seen, and falls back to a full resync when there are too many changes.
 * start0 must run before anything is synchronized: it acquires the cluster work flag, schedules
 * the job and registers the listener, and stopComponent undoes these steps in reverse.
 */
package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongIterators;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListSet;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongParallelList;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSortedSet;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureOwnershipTransferHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.process.ProcessFeedback;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureListener;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cluster.ClusterExclusiveWorkNodeFlag;
import com.almworks.jira.structure.cluster.ExclusiveClusterJob;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perfstats.observers.SyncObserver;
import com.almworks.jira.structure.process.ProcessHandleManagerImpl;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.MailSender;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.almworks.structure.commons.lucene.IndexUtils;
import com.almworks.structure.commons.lucene.ReindexLocker;
import com.almworks.structure.commons.perfstats.PerformanceObserverHandle;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedSyncManager extends LifecycleAwareComponent implements StructureSyncManager,
    StructureOwnershipTransferHandler, CachingComponent
{
  /**
   * Shared by the nested job, runner and loader classes, so their messages all appear under this
   * class unless runSync0 swaps in the synchronizer's own logger.
   */
  static final Logger log = LoggerFactory.getLogger(AOBasedSyncManager.class);
  /**
   * Used for the "no-sync-instance" message key in getSyncInstance, where a missing instance can
   * be looked up again on every job run.
   */
  static final ConsiderateLogger considerateLogger = new ConsiderateLogger(log);
  /**
   * Handed to every resync as its sync data. ResyncRunner.runSync1 ignores it, but a non-null
   * value lets SyncRunner.runSync go on to the synchronizer.
   */
  private static final IncrementalSyncData EMPTY_INCREMENTAL_SYNC_DATA = new EmptyIncrementalSyncData();

  /**
   * Period between job runs in milliseconds, 2000 by default. When it is zero or negative, start0
   * schedules no job, but it still registers the event listener.
   */
  private final long myAutosyncInterval = DarkFeatures.getLong("structure.sync.autosync.interval", TimeUnit.SECONDS.toMillis(2));
  /**
   * True unless the "disabled" dark feature is set. runSyncs then drains events again just before
   * each incremental sync, so the sync sees changes made while earlier syncs in the same run were
   * working.
   */
  private final boolean myPresyncEventPullEnabled =
      !DarkFeatures.getBoolean("structure.sync.presync.event.pull.disabled");

  /**
   * Up to this many structure events, an incremental sync always proceeds. Above it, the limit
   * becomes the coefficient times the forest size. For example, 12000 events on a 5000-row forest
   * exceeds 2*5000=10000 and forces a resync, while a 7000-row forest allows 14000.
   */
  private final int myMaxStructureChangesAutosyncFixed =
      DarkFeatures.getInteger("structure.sync.autosync.maxStructureChangesFixed", 10000);
  private final int myMaxStructureChangesAutosyncCoeff =
      DarkFeatures.getInteger("structure.sync.autosync.maxStructureChangesCoeff", 2);
  /**
   * An incremental sync whose unseen Jira events exceed this count is abandoned and replaced with
   * a full resync (see getJiraEvents).
   */
  private final int myMaxJiraChangesAutosync = DarkFeatures.getInteger("structure.sync.autosync.maxJiraChanges", 10000);

  /**
   * Used by isGoodTimeToSync to postpone a sync while events are still arriving. The default of 0
   * disables postponing.
   */
  private final long myMinSyncReactionDelay =
      DarkFeatures.getInteger("structure.sync.mindelay", 0);
  /**
   * Once the oldest pending event is this old (15 seconds by default), isGoodTimeToSync lets the
   * sync run regardless of the minimum delay. Zero disables this override.
   */
  private final long myMaxSyncReactionDelay =
      DarkFeatures.getLong("structure.sync.maxdelay", TimeUnit.SECONDS.toMillis(15));
  /**
   * How long stopComponent waits, in milliseconds, for a running synchronization job before
   * logging a timeout and continuing shutdown.
   */
  private final long myStopSynchronizationJobTimeout =
      DarkFeatures.getLong("structure.sync.stopSynchronizationJobTimeout", TimeUnit.SECONDS.toMillis(10));

  private final StructurePluginHelper myHelper;
  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final ExtensionService myExtensionService;
  private final SyncObserver mySyncObserver;
  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final StructureJobManager myJobManager;
  private final SyncEventsManager mySyncEventsManager;
  private final IssueEventBridge myIssueEventBridge;
  private final StructureStatisticsManager myStatisticsManager;
  private final ProcessHandleManagerImpl myProcessManager;
  private final SyncAuditLog mySyncAuditLog;
  private final UserManager myUserManager;
  private final SyncHideHelper mySyncHideHelper;
  private final MailSender myMailSender;

  /**
   * Created only on Data Center and null otherwise. It is handed to the job and acquired in start0
   * and released in stopComponent.
   */
  @Nullable
  private final ClusterExclusiveWorkNodeFlag myWorkNodeFlag;

  /**
   * All database reads and writes of instance definitions go through this object. Mutating methods
   * invalidate the affected caches in finally blocks, so a failed write still drops possibly stale
   * entries.
   */
  private final SyncInstanceIO mySyncInstanceIO;
  private final Cache<Long, DataBasedSyncInstance> mySyncInstanceCache; // {sync instance id -> sync instance}
  /**
   * Filled by SyncInstanceByStructureLoader. It is invalidated per structure on install and
   * delete, and fully when the structure of a deleted row is unknown.
   */
  private final Cache<Long, LongList> mySyncInstancesByStructureCache; // {structure id -> [sync instance id]}

  /**
   * "*" means all enabled autosyncs
   */
  private final Cache<String, LongSortedSet> myEnabledSyncInstancesCache; // {[sync set key] -> [sync instance id]}

  /**
   * A single job object is scheduled repeatedly, so its started ids and event bookmarks persist
   * from one run to the next.
   */
  private final SynchronizationJob mySynchronizationJob;
  /**
   * records JIRA and Structure events; removed on stop.
   */
  private final SyncEventReportingListener mySyncEventReportingListener;
  /**
   * Reports pairs of instances whose runs keep triggering each other. handleDetectedCycles drains
   * it after every job run.
   */
  private final SyncCycleGuard mySyncCycleGuard;
  private final SyncCycleMails mySyncCycleMails;

  /**
   * Starts the synchronization worker unless the component is stopped, the feature is disabled
   * or no synchronizers are installed.
   */
  private final Starter myStarter = new Starter("Structure-Sync-Manager") {
    // Reached from both startComponent and check. start0 is only called here, so the job and
    // listener are set up only while synchronization is enabled or some synchronizer is installed.
    @Override
    protected void doStart() {
      if (isStopped()) return;
      if (!mySyncHideHelper.isSyncEnabledOrInstalled()) {
        log.info("Synchronization worker has not been started: feature is disabled or no synchronizers are installed");
        return;
      }
      start0();
    }
  };
  /**
   * Id of the scheduled job, with 0 meaning none. It is volatile because start0 writes it and
   * stopComponent reads and resets it, possibly on different threads.
   */
  private volatile long mySynchronizationJobId = 0L;

  /**
   * Wires dependencies and builds the caches and job; nothing is scheduled until start0. The
   * instance and by-structure caches share a slowly expiring setting, while the enabled-set cache
   * never expires and relies entirely on explicit invalidation.
   */
  public AOBasedSyncManager(StructurePluginHelper helper, AOHelper ao, SyncToolsFactory syncToolsFactory,
    StructureDatabaseProvider databaseProvider, ExtensionService extensionService,
    StructureManager structureManager, ReindexLocker reindexLocker, ForestService forestService,
    RowManager rowManager, StructureJobManager jobManager, SyncEventsManager syncEventsManager,
    IssueEventBridge issueEventBridge,
    StructureStatisticsManager statisticsManager, UserUtil userUtil, ProcessHandleManagerImpl processManager,
    SyncAuditLog syncAuditLog, UserManager userManager, MailSender mailSender, ClusterManager clusterManager,
    SyncObserver syncObserver, SyncHideHelper syncHideHelper)
  {
    myHelper = helper;
    myActiveObjects = ao;
    myDbProvider = databaseProvider;
    myExtensionService = extensionService;
    mySyncObserver = syncObserver;
    mySyncObserver.setSyncManager(this);
    myStructureManager = structureManager;
    myForestService = forestService;
    myRowManager = rowManager;
    myJobManager = jobManager;
    mySyncEventsManager = syncEventsManager;
    myIssueEventBridge = issueEventBridge;
    myStatisticsManager = statisticsManager;
    myProcessManager = processManager;
    mySyncAuditLog = syncAuditLog;
    myUserManager = userManager;
    myMailSender = mailSender;
    // A cluster-exclusive flag exists only on Data Center. Elsewhere the job is constructed with a
    // null flag.
    myWorkNodeFlag = CommonUtil.isDataCenter() ? new ClusterExclusiveWorkNodeFlag("autosync", clusterManager, ao, databaseProvider) : null;
    mySyncInstanceIO = new SyncInstanceIO(myActiveObjects);
    final CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.sync.cache.timeout");
    mySyncInstanceCache = syncToolsFactory.getCache("sync-instances", settings, new SyncInstanceLoader());
    mySyncInstancesByStructureCache =
        syncToolsFactory.getCache("sync-instances-by-structure", settings, new SyncInstanceByStructureLoader());
    myEnabledSyncInstancesCache =
        syncToolsFactory.getNonExpiringCache("enabled-syncs-instances", new EnabledSyncInstancesLoader());
    mySynchronizationJob = new SynchronizationJob(myActiveObjects, reindexLocker, myWorkNodeFlag);
    mySyncEventReportingListener = new SyncEventReportingListener();
    mySyncCycleGuard = new SyncCycleGuard();
    mySyncCycleMails = new SyncCycleMails(statisticsManager, myMailSender, userUtil, userManager);
    mySyncHideHelper = syncHideHelper;
  }

  /**
   * Every public operation calls check, so the first use after startup also asks the Starter to
   * start the worker.
   */
  @Override
  protected void check() {
    super.check();
    myStarter.start();
  }

  /**
   * Package-level hook that delegates to the job and returns its result after waiting up to the
   * given time.
   */
  boolean waitUntilNextSyncJobFinishes(long time, TimeUnit unit) throws InterruptedException {
    return mySynchronizationJob.waitUntilNextRunFinishes(time, unit);
  }

  /**
   * Runs the job body directly on the calling thread instead of waiting for the scheduler.
   */
  void runSyncJob() {
    mySynchronizationJob.runSyncJob();
  }

  @Override
  public String toString() {
    return "Structure-Sync-Manager";
  }

  @Override
  protected void startComponent() throws StructureJobException {
    myStarter.start();
  }

  /**
   * The work flag is acquired before scheduling. The job starts with delay 0 and then repeats
   * every myAutosyncInterval ms. A scheduling failure is only logged, and the listeners are still
   * added so events keep being recorded.
   */
  void start0() {
    if (myWorkNodeFlag != null) myWorkNodeFlag.initAndTryToAcquire();
    if (myAutosyncInterval > 0) {
      try {
        mySynchronizationJobId = myJobManager.schedule(0, myAutosyncInterval, mySynchronizationJob);
      } catch (StructureJobException e) {
        log.error(this + " failed to schedule auto-sync job, auto-sync will not be running!", e);
      }
    }
    myIssueEventBridge.addListener(mySyncEventReportingListener);
    myStructureManager.addListener(mySyncEventReportingListener);
  }

  /**
   * Listeners are removed first so no new events arrive, then the scheduled job is cancelled and
   * its running pass awaited. The work flag is released only after that wait.
   */
  @Override
  protected void stopComponent() {
    log.info("{} is stopping", this);
    myIssueEventBridge.removeListener(mySyncEventReportingListener);
    myStructureManager.removeListener(mySyncEventReportingListener);
    long jobId = mySynchronizationJobId;
    if (jobId != 0L) {
      myJobManager.cancel(jobId);
      mySynchronizationJobId = 0L;
    }
    try {
      boolean syncJobShutDown = mySynchronizationJob.shutdown(myStopSynchronizationJobTimeout);
      if (!syncJobShutDown) {
        log.warn(this + " waiting for synchronization job timed out (" + myStopSynchronizationJobTimeout + "ms)");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt status so the caller still sees the interruption, while the
      // remaining shutdown steps continue.
      Thread.currentThread().interrupt();
    }
    if (myWorkNodeFlag != null) myWorkNodeFlag.tryToRelease();
    log.info("{} has stopped", this);
  }

  /**
   * Returns null for id 0 and for any load failure instead of throwing. A missing instance is
   * logged through considerateLogger, with a stack trace only when debug is on. Other causes are
   * logged only in debug mode.
   */
  @Nullable
  private DataBasedSyncInstance getSyncInstance(@NotNull Long instanceId) {
    if(instanceId == 0) return null;
    try {
      return mySyncInstanceCache.get(instanceId);
    } catch (Cache.LoadException e) {
      Throwable cause = e.getCause();
      if (cause instanceof SyncInstanceNotFoundException) {
        if (log.isDebugEnabled())
          considerateLogger.info("no-sync-instance", "", cause);
        else
          considerateLogger.info("no-sync-instance", StructureUtil.getMessageWithCauseChain(cause));
      } else {
        StructureUtil.warnExceptionIfDebug(log, "", cause);
      }
      return null;
    }
  }

  /**
   * Unlike getSyncInstance, this reports failures. A StructureSynchronizerException from the
   * loader is rethrown as is, and any other cause is wrapped in StorageSubsystemException.
   */
  @NotNull
  private DataBasedSyncInstance requireSyncInstance(@NotNull Long instanceId) throws StructureSynchronizerException {
    try {
      return mySyncInstanceCache.get(instanceId);
    } catch (Cache.LoadException wrappedException) {
      Throwable t = wrappedException.getCause();
      if (t instanceof StructureSynchronizerException) {
        throw (StructureSynchronizerException)t;
      } else {
        throw new StorageSubsystemException("unknown exception", t);
      }
    }
  }

  /**
   * Serializes parameters through the synchronizer. ClassCastException is reported separately as a
   * wrong parameters class. LinkageError is caught too, so a broken plugin class surfaces as a
   * StructureSynchronizerException.
   */
  private static String storeParams(StructureSynchronizer synchronizer, Object params)
    throws StructureSynchronizerException
  {
    String paramsString;
    try {
      paramsString = synchronizer.storeParameters(params);
    } catch (ClassCastException e) {
      throw new StructureSynchronizerException(synchronizer + " invalid parameters class", e);
    } catch (Exception | LinkageError e) {
      throw new StructureSynchronizerException(synchronizer + " cannot store parameters", e);
    }
    return paramsString;
  }

  /**
   * A null synchronizer yields null parameters without touching the stored string. This lets an
   * instance whose module is not registered still load with null synchronizer and parameters.
   */
  @Nullable
  private static Object restoreParams(@Nullable StructureSynchronizer synchronizer, SyncInstanceData data)
      throws StructureSynchronizerException {
    if (synchronizer == null)
      return null;
    Object params;
    try {
      params = synchronizer.restoreParameters(data.parameters);
    } catch (Exception | LinkageError e) {
      throw new StructureSynchronizerException(synchronizer + " cannot restore parameters for sync instance #" +
          data.instanceId + " " + data.parameters, e);
    }
    return params;
  }

  /**
   * For each id, this skips instances that cannot be loaded, whose module is not registered, or
   * whose synchronizer is unavailable or lacks autosync. It verifies verifying synchronizers and
   * returns the ids it accepted.
   */
  private LongArray startInstances(LongIterator instanceIds) {
    LongArray started = new LongArray();
    ExtensionService.StructureSynchronizers synchronizers = myExtensionService.getStructureSynchronizers();
    for (LongIterator instanceIdIt : instanceIds) {
      long instanceId = instanceIdIt.value();
      SyncInstance instance = getSyncInstance(instanceId);
      if (instance == null) continue;
      StructureSynchronizer synchronizer = synchronizers.getSynchronizer(instance.getSynchronizerModuleKey());
      if (synchronizer == null) continue;
      // The cached instance was loaded when the module was missing, but the module is registered
      // now, so the entry is dropped and reloaded to pick up the synchronizer and its restored
      // parameters.
      if (instance.getSynchronizer() == null) {
        mySyncInstanceCache.invalidate(instanceId);
        instance = getSyncInstance(instanceId);
        if (instance == null || instance.getSynchronizer() == null) continue;
      }
      if (!synchronizer.isAvailable() || !synchronizer.isAutosyncSupported()) continue;
      if (synchronizer instanceof StructureVerifyingSynchronizer)
        verifyInstance((StructureVerifyingSynchronizer) synchronizer, instance);
      started.add(instanceId);
    }
    return started;
  }

  /**
   * Checks a newly started instance against its owner. Reported errors lead to an email, while an
   * exception thrown by the check uninstalls the instance.
   */
  private void verifyInstance(StructureVerifyingSynchronizer synchronizer, SyncInstance instance) {
    try {
      ApplicationUser owner = myUserManager.getUserByKey(instance.getUserKey());
      if(owner == null) {
        log.warn(this + " cannot verify synchronizer " + instance + " -- owner not found");
        return;
      }
      ErrorCollection errors = new SimpleErrorCollection();
      synchronizer.verifyInstance(instance, owner, errors);
      if (errors.hasAnyErrors())
        sendVerificationErrorEmail(instance, owner, errors);
    } catch (Exception | LinkageError e) {
      log.warn(this + " failed while verifying synchronizer " + instance, e);
      uninstallSynchronizer(instance.getId());
    }
  }

  /**
   * Mails the owner the verification errors. The structure is read under sudo with
   * PermissionLevel.NONE, so the lookup does not depend on the owner's own access.
   */
  private void sendVerificationErrorEmail(SyncInstance instance, ApplicationUser owner, ErrorCollection errors) {
    if(owner == null || !owner.isActive()) {
      log.warn("User '" + owner + "' is inactive, cannot send synchronizer verification error e-mail for " + instance);
      return;
    }

    Structure structure;
    try {
      structure = StructureAuth.sudo(new StructureCallable<Structure>() {
        public Structure call() throws StructureException {
          return myStructureManager.getStructure(instance.getStructureId(), PermissionLevel.NONE);
        }
      });
    } catch (StructureException e) {
      log.warn("Cannot send synchronizer verification error e-mail for " + instance, e);
      return;
    }

    Map<String, Object> params = new HashMap<String, Object>();
    // When addInstanceParams returns false, no mail is sent and nothing further is logged here.
    if (!SyncMails.addInstanceParams(instance, structure, "instance", "description",  "details",
        "owner", "structure", params))
    {
      return;
    }
    params.put("errors", errors);

    log.info("Sending verification error e-mail for " + instance + " to " + owner);
    myStatisticsManager.addTotalCountAsync("sync.verification.mail");
    myMailSender.sendMail(owner, "sync-error", params);
  }

  /**
   * A null id returns null before check is called. Any id that cannot be loaded also yields null.
   */
  @Nullable
  @Override
  public SyncInstance getInstalledSynchronizer(@Nullable Long instanceId) {
    if (instanceId == null) return null;
    check();
    return getSyncInstance(instanceId);
  }

  /**
   * A load failure is logged and treated like an empty list. Ids whose instance cannot be loaded
   * are skipped, so the result can be shorter than the cached id list.
   */
  @NotNull
  @Override
  public List<SyncInstance> getInstalledSynchronizersForStructure(@Nullable Long structureId) {
    if (structureId == null) return Collections.emptyList();
    check();
    LongList syncIds = LongList.EMPTY;
    try {
      syncIds = mySyncInstancesByStructureCache.get(structureId);
    } catch (Cache.LoadException e) {
      log.info("Cannot load sync instances by structure #" + structureId, e.getCause());
    }
    if (syncIds.isEmpty()) return Collections.emptyList();
    List<SyncInstance> syncs = new ArrayList<SyncInstance>(syncIds.size());
    for (LongIterator syncId : syncIds) {
      SyncInstance sync = getSyncInstance(syncId.value());
      if(sync != null)
        syncs.add(sync);
    }
    return syncs;
  }

  /**
   * Passing instance id 0 lets the store assign a new id.
   */
  @Override
  @NotNull
  public SyncInstance installSynchronizer(@NotNull StructureSynchronizer synchronizer, @NotNull Long structureId,
    @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    return installSynchronizer0(synchronizer, structureId, 0, params, user);
  }

  /**
   * This is probably not the synchronizer you're looking for. It is only needed for restoring synchronizers with saved IDs
   */
  @NotNull
  public SyncInstance restoreSynchronizer(@NotNull StructureSynchronizer synchronizer, long structureId,
    long instanceId, @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    return installSynchronizer0(synchronizer, structureId, instanceId, params, user);
  }

  /**
   * Shared by install and restore. Every argument is validated and the parameters serialized
   * before anything is written, so bad parameters fail without creating a row. New instances start
   * with autosync off, which is why the enabled-set cache is left alone.
   */
  private SyncInstance installSynchronizer0(@NotNull StructureSynchronizer synchronizer, @NotNull Long structureId,
    long instanceId, @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    if (synchronizer == null) throw new StructureSynchronizerException("null synchronizer");
    if (user == null) throw new StructureSynchronizerException("null user");
    if (!synchronizer.isAvailable())
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    if (structureId == null || structureId <= 0)
      throw new StructureSynchronizerException("invalid structure ID " + structureId);
    check();
    String moduleKey = synchronizer.getDescriptor().getCompleteKey();
    // The module key taken from the descriptor must resolve to a registered synchronizer, or
    // installation stops with a "not registered" error.
    checkSynchronizerModuleAvailable(moduleKey, synchronizer);
    String ownerKey = user.getKey();
    String paramsString = storeParams(synchronizer, params);

    SyncInstanceData data = SyncInstanceData.createInstalled(instanceId, structureId, moduleKey,
        ownerKey, paramsString, false);
    try {
      data = mySyncInstanceIO.create(data);
    } finally {
      // Invalidated in finally, so the structure's list is reloaded even if create threw after
      // writing.
      mySyncInstancesByStructureCache.invalidate(structureId);
    }
    log.info("Installed sync instance {}", data);
    // Built from the caller's synchronizer and parameters object rather than reloaded through the
    // cache.
    DataBasedSyncInstance syncInstance = new DataBasedSyncInstance(data, synchronizer, params);
    mySyncAuditLog.recordActions(syncInstance, describeAction("install", params), null);
    return syncInstance;
  }

  /**
   * Stores the module key and parameter string as given, without resolving a synchronizer or
   * checking that the module exists. The owner must be non-blank and resolve to an existing user.
   */
  @Override
  public long installSynchronizerOffline(@NotNull String moduleKey, @Nullable String parameters,
      @NotNull Long structureId, @Nullable String ownerKey, boolean autosyncEnabled)
      throws StructureSynchronizerException {
    if (structureId == null || structureId <= 0)
      throw new StructureSynchronizerException("invalid structure ID " + structureId);

    if (StringUtils.isBlank(ownerKey) || myUserManager.getUserByKey(ownerKey) == null)
      throw new StructureSynchronizerException("null or nonexistent user '" + ownerKey + "'");

    check();
    SyncInstanceData data =
        SyncInstanceData.createInstalled(0, structureId, moduleKey, ownerKey, parameters, autosyncEnabled);
    try {
      data = mySyncInstanceIO.create(data);
    } finally {
      mySyncInstancesByStructureCache.invalidate(structureId);

      // Only an instance created already enabled changes the enabled set.
      if (autosyncEnabled)
        myEnabledSyncInstancesCache.invalidate("*");
    }

    log.info("Installed sync instance by module key {}", data);
    MapObject desc =
        describeAction("installOffline", parameters, Maps.immutableEntry("autosyncEnabled", autosyncEnabled));
    mySyncAuditLog.recordActions(data.instanceId, moduleKey, structureId, desc, null);
    return data.instanceId;
  }

  /**
   * Deletes one instance. When delete returns null or throws, the structure is unknown, so both
   * list caches are cleared entirely. The audit entry is written only when a row was actually
   * deleted.
   */
  @Override
  public void uninstallSynchronizer(@Nullable Long instanceId) {
    if (instanceId == null) return;
    check();
    SyncInstanceData deleted = null;
    try {
      deleted = mySyncInstanceIO.delete(instanceId);
    } finally {
      mySyncInstanceCache.invalidate(instanceId);
      if (deleted != null) {
        mySyncInstancesByStructureCache.invalidate(deleted.structureId);

        if (deleted.autosyncEnabled)
          myEnabledSyncInstancesCache.invalidate("*");
      } else {
        mySyncInstancesByStructureCache.invalidateAll();
        myEnabledSyncInstancesCache.invalidateAll();
      }
    }
    if (deleted != null) {
      log.info("Uninstalled sync instance {}", deleted);
      mySyncAuditLog.recordActions(deleted.instanceId, deleted.moduleKey, deleted.structureId,
          describeAction("uninstall", deleted.parameters), null);
    }
  }

  /**
   * Clears all three caches in finally. The audit entry uses id 0, an empty module key and
   * structure 0, since no single instance applies.
   */
  public void uninstallAllSynchronizers() {
    check();
    try {
      mySyncInstanceIO.deleteAll();
    } finally {
      mySyncInstanceCache.invalidateAll();
      mySyncInstancesByStructureCache.invalidateAll();
      myEnabledSyncInstancesCache.invalidateAll();
    }
    log.info("Uninstalled all sync instances");
    mySyncAuditLog.recordActions(0, "", 0, describeAction("uninstallAll"), null);
  }

  /**
   * The ids that belonged to the structure are not known here, so the instance and enabled caches
   * are cleared completely while only that structure's list entry is invalidated.
   */
  @Override
  public void uninstallSynchronizersForStructure(@Nullable Long structureId) {
    if (structureId == null) return;
    check();
    try {
      mySyncInstanceIO.deleteForStructure(structureId);
    } finally {
      mySyncInstanceCache.invalidateAll();
      mySyncInstancesByStructureCache.invalidate(structureId);
      myEnabledSyncInstancesCache.invalidateAll();
    }
    log.info("Uninstalled all sync instances for structure #" + structureId);
    mySyncAuditLog.recordActions(0, "", structureId, describeAction("uninstallAllForStructure"), null);
  }

  /**
   * Answers from the cached set of all enabled ids, so it reflects the database flag as of the
   * last load. A load failure reads as disabled.
   */
  @Override
  public boolean isAutosyncEnabled(@Nullable Long instanceId) {
    if (instanceId == null) return false;
    check();
    try {
      return myEnabledSyncInstancesCache.get("*").contains(instanceId);
    } catch (Cache.LoadException e) {
      log.warn("Cannot load enabled sync instances", e.getCause());
      return false;
    }
  }

  /**
   * Both enabling and disabling require a resolved synchronizer that is available and supports
   * autosync, so an instance whose module is gone cannot be toggled here.
   */
  @Override
  public void setAutosyncEnabled(@Nullable Long instanceId, boolean enabled) throws StructureSynchronizerException {
    if (instanceId == null) return;
    check();
    DataBasedSyncInstance instance = getSyncInstance(instanceId);
    if (instance == null) throw new SyncInstanceNotFoundException(instanceId);
    String moduleKey = instance.getSynchronizerModuleKey();
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null)
      throw new StructureSynchronizerException("synchronizer module " + moduleKey + " is not enabled");
    if (!synchronizer.isAvailable())
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    if (!synchronizer.isAutosyncSupported()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " does not support autosync");
    }
    try {
      mySyncInstanceIO.updateEnabled(instanceId, enabled);

      if (enabled) {
        // The enable record is drained into curEnabledAutosyncs, and getLastHistoryVersion uses it
        // as the starting history version when the instance has no bookmark yet.
        mySyncEventsManager.recordAutosyncEnabled(instanceId);
      }
    } finally {
      mySyncInstanceCache.invalidate(instanceId);
      myEnabledSyncInstancesCache.invalidate("*");
    }
    log.info("{} autosync for sync instance #{}", enabled ? "Enabled" : "Disabled", instanceId);
    mySyncAuditLog.recordActions(instance, describeAction("setAutosyncEnabled", instance.getParameters(),
      Maps.immutableEntry("enabled", enabled)), null);
  }

  /**
   * Queues a full resync for the next job run by recording a request, rather than running it now.
   * The owner must still exist.
   */
  @Override
  public void resync(@Nullable Long instanceId, boolean andEnable, @Nullable Long processId)
    throws StructureSynchronizerException
  {
    if (instanceId == null) throw new StructureSynchronizerException("instanceId == null");
    check();
    DataBasedSyncInstance instance = requireSyncInstance(instanceId);
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null || !synchronizer.isAvailable()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not available");
    }
    if (andEnable && !synchronizer.isAutosyncSupported()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " does not support autosync");
    }
    String ownerKey = instance.getUserKey();
    ApplicationUser user = myUserManager.getUserByKey(ownerKey);
    if (user == null) {
      throw new StructureSynchronizerException("user [userKey="+ ownerKey + "] could not be found, cannot resync instance #" + instanceId);
    }
    SyncInstanceData instanceData = instance.getData();
    SyncInstanceData resyncData = SyncInstanceData.createResync(instanceData.instanceId, instanceData.structureId,
        instanceData.moduleKey, instanceData.ownerKey, instanceData.parameters, processId);
    mySyncEventsManager.recordResyncRequest(resyncData);
    // With andEnable, the flag is written directly instead of through setAutosyncEnabled, so no
    // autosync-enabled record is made here. The audit entry at the end is written only in this
    // case.
    if (andEnable) {
      try {
        mySyncInstanceIO.updateEnabled(instanceId, true);
      } finally {
        mySyncInstanceCache.invalidate(instanceId);
        myEnabledSyncInstancesCache.invalidate("*");
      }
    }
    log.info("Requested resync {} sync instance #{}", andEnable ? "and enabled" : "for", instanceId);
    if (andEnable) {
      mySyncAuditLog
          .recordActions(instance, describeAction("enableAfterResync", instance.getParameters()), null);
    }
  }

  /**
   * Queues a resync for a synchronizer that is not stored as an instance. The request has instance
   * id 0, so the job runs it from the one-time list and never marks seen events for it.
   */
  @Override
  public void resyncOnce(@NotNull StructureSynchronizer synchronizer, @Nullable Object params,
      @NotNull Long structureId, @Nullable ApplicationUser user, @Nullable Long processId)  throws StructureSynchronizerException {
    if (structureId == null || structureId <= 0)
      throw new StructureSynchronizerException("invalid structure ID " + structureId);
    if (user == null) throw new StructureSynchronizerException("null user");
    if (!synchronizer.isAvailable())
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    check();
    String moduleKey = synchronizer.getDescriptor().getCompleteKey();
    checkSynchronizerModuleAvailable(moduleKey, synchronizer);
    String ownerKey = user.getKey();
    String paramsString = storeParams(synchronizer, params);

    SyncInstanceData data =
        SyncInstanceData.createResync(0, structureId, moduleKey, ownerKey, paramsString, processId);
    mySyncEventsManager.recordResyncRequest(data);
    log.info("Scheduled one-time resync {} to run under {}", moduleKey, ownerKey);
  }

  /**
   * <code>user == null</code> means don't change the user.<br>
   * <code>params == null</code> means don't change the parameters.
   */
  @Override
  @NotNull
  public SyncInstance updateSynchronizer(@Nullable Long instanceId, @Nullable Object params,
    @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    // Editing requires autosync to be off (transferOwnership disables and re-enables around this
    // call). When both params and user are null, nothing is written, but an audit entry is still
    // recorded and a fresh instance is returned.
    if (instanceId == null) throw new StructureSynchronizerException("instanceId == null");
    check();
    DataBasedSyncInstance instance = requireSyncInstance(instanceId);
    SyncInstanceData data = instance.getData();
    if (data.autosyncEnabled)
      throw new StructureSynchronizerException("sync instance #" + instanceId + " must be disabled to edit");
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null)
      throw new StructureSynchronizerException("cannot update sync instance #" + instanceId + ": " + data.moduleKey +
          " is not available");
    if (params != null || user != null) {
      String userKey = user == null ? null : user.getKey();
      // Null owner or params strings tell updateOwnerAndParams to keep the stored values, which
      // matches the null-means-unchanged contract above.
      String paramsString = params == null ? null : storeParams(synchronizer, params);
      try {
        data = mySyncInstanceIO.updateOwnerAndParams(instanceId, userKey, paramsString);
      } finally {
        mySyncInstanceCache.invalidate(instanceId);
      }
      if (log.isInfoEnabled())
        log.info("Updated sync instance #" + instanceId + " " + userKey + " " + paramsString);
    }
    // Parameters are restored from the stored string instead of reusing the passed object, so the
    // returned instance reflects exactly what was persisted.
    DataBasedSyncInstance newInstance = new DataBasedSyncInstance(data, synchronizer, restoreParams(synchronizer, data));
    mySyncAuditLog.recordActions(newInstance,
        describeAction("edit", newInstance.getParameters(),
          Maps.immutableEntry("changedOwner", user != null),
          Maps.immutableEntry("changedParameters", params != null),
          Maps.immutableEntry("ownerKey", newInstance.getUserKey())),
      null);
    return newInstance;
  }

  /**
   * Looks the key up in the registry only. It does not check that the registered synchronizer is
   * the same object that was passed in.
   */
  private void checkSynchronizerModuleAvailable(String moduleKey, @NotNull StructureSynchronizer synchronizer)
      throws StructureSynchronizerException {
    ExtensionService.StructureSynchronizers structureSynchronizers = myExtensionService.getStructureSynchronizers();
    if (structureSynchronizers.getSynchronizer(moduleKey) == null) {
      String label = synchronizer.getDescriptor().getLabel();
      final String className = synchronizer.getClass().getName();
      throw new StructureSynchronizerException(label + " (" + className + ") is not registered");
    }
  }

  /**
   * Runs a query with positional parameters and collects column 1. The value is read as an int and
   * widened to long. The connection, statement and result set are closed by try-with-resources
   * even on failure.
   */
  private LongArray loadIds(String getIdsSql, Object... params) throws SQLException {
    final LongArray values = new LongArray();
    try (
        Connection connection = myActiveObjects.getConnection();
        final PreparedStatement st = myDbProvider.preparedStatement(connection, getIdsSql);
        final ResultSet rs = myDbProvider.setParametersAndExecuteQuery(st, params))
    {
      while(rs.next())
        values.add(Util.toLong(rs.getInt(1)));
    }
    return values;
  }

  @Override
  public void clearCaches() {
    mySyncInstanceCache.invalidateAll();
    mySyncInstancesByStructureCache.invalidateAll();
    myEnabledSyncInstancesCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // not related to any particular user
  }

  /**
   * Reads every definition straight from the database, bypassing all three caches.
   */
  public List<SyncInstanceData> loadAllDefinitions() {
    check();
    return mySyncInstanceIO.getAll();
  }

  /**
   * Builds an audit description holding the action name and the current user key.
   */
  private static MapObject describeAction(String action) {
    return new MapObject(
        ImmutableMap.of(
            "action", action,
            "loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey())
        )
    );
  }

  /**
   * Guava's ImmutableMap.Builder rejects duplicate keys at build time, so extra entries must not
   * reuse "action", "loggedInUserKey" or "parameters". It also rejects null values, hence the nn
   * and nnv wrappers.
   */
  @SafeVarargs
  private static MapObject describeAction(String action, Object syncParams,
                                          Map.Entry<String, ?>... auxEntries) {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.put("action", action);
    for (Map.Entry<String, ?> auxEntry : auxEntries)
      builder.put(auxEntry);
    builder.put("loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey()));
    builder.put("parameters", StructureUtil.nnv(syncParams, Collections.emptyMap()));
    return new MapObject(builder.build());
  }

  /**
   * Returns one entity per instance owned by the user, each linking to the structure's sync page
   * by structure id.
   */
  @Override
  public List<StructureAnonymizeEntity> getEntitiesToTransfer(@NotNull ApplicationUser user) {
    List<SyncInstanceData> syncs = mySyncInstanceIO.find(user.getKey());
    return syncs
        .stream()
        .map(s ->
            new StructureAnonymizeEntity(
                myHelper.getI18n().getText("s.anonymize.sync-instance.description", s.instanceId),
                String.format("secure/StructureSync.jspa?id=%s", s.structureId),
                "s.anonymize.sync-instance.link"
            )
        ).collect(Collectors.toList());
  }

  /**
   * Each instance is disabled first because updateSynchronizer refuses enabled ones. Its owner is
   * then changed, and it is re-enabled if the database row showed it enabled before. A failure on
   * one instance adds an error message and the loop moves on.
   */
  @NotNull
  @Override
  public ServiceResult transferOwnership(@NotNull ApplicationUser fromUser, @NotNull ApplicationUser toUser) {
    ServiceResultImpl result = new ServiceResultImpl(new SimpleErrorCollection());
    List<SyncInstanceData> syncs = mySyncInstanceIO.find(fromUser.getKey());
    for (SyncInstanceData sync : syncs) {
      try {
        setAutosyncEnabled(sync.instanceId, false);
        updateSynchronizer(sync.instanceId, null, toUser);
        if (sync.autosyncEnabled) {
          setAutosyncEnabled(sync.instanceId, true);
        }
      } catch (StructureSynchronizerException e) {
        log.error("Failed to change a sync instance #{} user", sync.instanceId);
        result.getErrorCollection().addErrorMessage(
            myHelper.getI18n().getText("s.anonymize.sync-instance.failed", sync.instanceId));
      }
    }

    return result;
  }

  /**
   * Disables autosync for every loadable instance on the structure. Each failure is logged and
   * does not stop the others.
   */
  public void disableSynchronizers(long structureId) {
    for (SyncInstance syncInstance : getInstalledSynchronizersForStructure(structureId)) {
      try {
        setAutosyncEnabled(syncInstance.getId(), false);
      } catch (StructureSynchronizerException e) {
        log.error("synchronizer " + syncInstance.getId() + " could not be disabled", e);
      }
    }
  }

  /**
   * Body of the periodic job. State carried between runs lives here and in IncrementalSyncRunner:
   * the started ids, the per-instance event bookmarks and the run counter. Only one run executes
   * at a time under the job's lock.
   */
  @NotThreadSafe
  private class SynchronizationJob extends ExclusiveClusterJob {
    /**
     * Ids already started in earlier runs. Only these are candidates for incremental sync.
     */
    private LongSortedSet myStartedSyncIds = LongSet.EMPTY;
    private final SynchronizersOrdering mySynchronizersOrdering = new SynchronizersOrdering();
    private final IncrementalSyncRunner myIncrementalSyncRunner = new IncrementalSyncRunner();
    private final ResyncRunner myResyncRunner = new ResyncRunner();
    private int myRunCount;

    SynchronizationJob(AOHelper activeObjects, ReindexLocker reindexLocker, ClusterExclusiveWorkNodeFlag workNodeFlag) {
      super(activeObjects, reindexLocker, workNodeFlag);
    }

    @Override
    public void check() {
      AOBasedSyncManager.this.check();
    }

    /**
     * Each run starts new instances, then runs syncs. The finally block always rotates event
     * bookmarks and handles detected cycles, even after a failure or stop.
     */
    @Override
    public void doJobLocked() {
      check();
      try {
        myRunCount++;
        log.debug("Synchronization job run #{} started", myRunCount);
        manageEnabledSyncInstances();
        runSyncs();
      } catch (StructureStoppedException e) {
        log.info("Sync job run aborted: " + AOBasedSyncManager.this + " has been stopped");
      } catch (Exception | LinkageError | AssertionError e) {
        log.warn("A synchronization job run has failed", e);
      } finally {
        myIncrementalSyncRunner.afterSyncJob();
        log.debug("Synchronization job run #{} finished", myRunCount);
      }
    }

    /**
     * Resetting the started ids means every enabled instance is started and verified again on the
     * next run.
     */
    @Override
    public void cleanup() {
      myStartedSyncIds = LongSet.EMPTY;
      myIncrementalSyncRunner.cleanup();
    }

    /**
     * <ul>
     *   <li>starts enabled sync instances that have not been started yet</li>
     *   <li>removes synchronizers which are not available now</li>
     *   <li>carries over IDs of all started synchronizers to the next run</li>
     *   <li>verifies newly started instances of verifiable synchronizers</li>
     * </ul>
     */
    private void manageEnabledSyncInstances() {
      LongSortedSet enabledSyncs;
      try {
        // Key "*" selects the set of all enabled instance ids.
        enabledSyncs = myEnabledSyncInstancesCache.get("*");
      } catch (Cache.LoadException e) {
        log.warn("Cannot load set of sync instances that perform incremental synchronization." +
            " Incremental synchronization is stopped.", e.getCause());
        // Emptying the started set stops all incremental syncs until the enabled set loads again.
        myStartedSyncIds = LongSet.EMPTY;
        return;
      }
      // Example: enabled {1,2,3} and previously started {2,4} start 1 and 3, recheck 2, and drop
      // 4, which is no longer enabled. The union becomes the new started set.
      LongArray started = startInstances(LongIterators.minusIterator(enabledSyncs, myStartedSyncIds));
      LongArray reresolved = reresolve(LongIterators.intersectionIterator(enabledSyncs, myStartedSyncIds));
      myStartedSyncIds = Util.union(started, reresolved);
    }

    /** Checks that synchronizers are still available */
    private LongArray reresolve(LongIterator instanceIds) {
      LongArray reresolved = new LongArray();
      ExtensionService.StructureSynchronizers structureSynchronizers = myExtensionService.getStructureSynchronizers();
      Set<String> unavailableSynchronizers = new HashSet<String>();
      for(LongIterator instanceIdIt : instanceIds) {
        long instanceId = instanceIdIt.value();
        SyncInstance instance = getSyncInstance(instanceId);
        if(instance == null) continue;
        // An unregistered module drops the id from the started set and evicts its cache entry.
        // startInstances then retries it on a later run, reloading it once the module returns.
        if(structureSynchronizers.getSynchronizer(instance.getSynchronizerModuleKey()) == null) {
          unavailableSynchronizers.add(instance.getSynchronizerModuleKey());
          mySyncInstanceCache.invalidate(instanceId);
        } else
          reresolved.add(instanceId);
      }
      if(!unavailableSynchronizers.isEmpty())
        log.warn(AOBasedSyncManager.this + " detected unavailable synchronizers: " + unavailableSynchronizers);
      return reresolved;
    }

    /**
     * Drains events and resync requests, then handles each enabled instance in sorted order. A
     * pending resync request for an instance replaces its incremental sync. Requests left over,
     * including those for instances not running and one-time ones, run after the loop.
     */
    private void runSyncs() {
      List<DataBasedSyncInstance> syncs = getEnabledSyncInstances();
      LongObjHppcOpenHashMap<SyncInstanceData> instanceResyncRequests = new LongObjHppcOpenHashMap<SyncInstanceData>();
      List<SyncInstanceData> oneTimeResyncRequests = new ArrayList<SyncInstanceData>();
      mySyncEventsManager.drainEvents(instanceResyncRequests, oneTimeResyncRequests, myIncrementalSyncRunner.curJiraEvents,
        myIncrementalSyncRunner.curStructureEvents, myIncrementalSyncRunner.curEnabledAutosyncs);
      for(DataBasedSyncInstance sync : syncs) {
        // checkSyncFlag returning false ends the run immediately. Unprocessed requests are not run
        // in this pass.
        if(!checkSyncFlag())
          return; // stopped
        PerformanceObserverHandle handle = mySyncObserver.observe(sync.getData());
        long syncId = sync.getId();
        // Removing the request ensures it is not run again in the leftover loop below.
        SyncInstanceData instanceResyncRequest = instanceResyncRequests.remove(syncId);
        if(instanceResyncRequest != null)
          runResync(instanceResyncRequest);
        else {
          // Requests drained at this point for instances already handled in the loop are kept in
          // the map and run in the leftover loop.
          if (myPresyncEventPullEnabled) {
            // pull new events just before the sync run
            mySyncEventsManager.drainEvents(instanceResyncRequests, oneTimeResyncRequests, myIncrementalSyncRunner.curJiraEvents,
              myIncrementalSyncRunner.curStructureEvents, myIncrementalSyncRunner.curEnabledAutosyncs);
          }
          // The incremental run may report that it gave up because of too many changes, in which
          // case a full resync follows at once.
          boolean resyncRequired = runIncrementalSync(sync);
          if(resyncRequired)
            runResync(sync.getData());
        }
        handle.resolve();
      }

      /* run the remaining resync requests */
      Iterator<SyncInstanceData> resyncs = Iterators.concat(
        instanceResyncRequests.valuesIterator(),
        oneTimeResyncRequests.iterator());

      while(resyncs.hasNext()) {
        if (!checkSyncFlag()) {
          return; // stopped
        }
        SyncInstanceData resync = resyncs.next();
        PerformanceObserverHandle handle = mySyncObserver.observe(resync);
        runResync(resync);
        handle.resolve();
      }
    }

    /**
     * Filters the started ids down to instances with a resolved, autosync-capable synchronizer and
     * an enabled flag in the cached data, then orders them for this run.
     */
    private List<DataBasedSyncInstance> getEnabledSyncInstances() {
      List<DataBasedSyncInstance> syncs = new ArrayList<DataBasedSyncInstance>(myStartedSyncIds.size());
      for(LongIterator syncId : myStartedSyncIds) {
        DataBasedSyncInstance instance = getSyncInstance(syncId.value());
        if (instance != null && instance.getSynchronizer() != null)
          if(instance.getSynchronizer().isAutosyncSupported()) {
            if (instance.getData().autosyncEnabled)
              syncs.add(instance);
          }
      }
      mySynchronizersOrdering.sortPendingSynchronizers(syncs);
      return syncs;
    }

    /**
     * The runner sets resyncRequired while preparing sync data, and this reads it back after the
     * run.
     */
    private boolean runIncrementalSync(DataBasedSyncInstance sync) {
      myIncrementalSyncRunner.runSync(sync);
      return myIncrementalSyncRunner.resyncRequired;
    }

    private void runResync(SyncInstanceData data) {
      // synchronizer and parameters are resolved in ResyncRunner.prepareAndValidate
      myResyncRunner.runSync(new DataBasedSyncInstance(data, null, null));
    }

    /**
     * Template for one run: prepareAndValidate resolves the instance, the owner is looked up, then
     * under the owner's identity the forest source and sync data are fetched, seen events are
     * marked, and runSync0 invokes the subclass's runSync1.
     */
    private abstract class SyncRunner {
      @Nullable
      protected abstract DataBasedSyncInstance prepareAndValidate(DataBasedSyncInstance syncInstance);

      protected abstract boolean isAutosync();

      /**
       * @return the incremental sync data, or {@code null} if the sync should not run.
       */
      @Nullable
      protected abstract IncrementalSyncData getSyncData(DataBasedSyncInstance sync, ForestSource forestSource,
          SyncLogger slog);

      protected abstract int getLatestHistoryVersion(long structureId);

      protected abstract void runSync1(StructureSynchronizer synchronizer, DataBasedSyncInstance syncInstance,
          IncrementalSyncData syncData, ForestSource forestSource) throws StructureException;

      public void runSync(DataBasedSyncInstance unpreparedSync) {
        check();
        // Returns without running or logging anything further when the runner rejects the
        // instance.
        DataBasedSyncInstance sync = prepareAndValidate(unpreparedSync);
        if(sync == null)
          return; // stop if no runnable
        final SyncLogger slog = new SyncLogger(log, sync, myStructureManager, myRowManager, isAutosync());
        slog.setPrefix(slog.defaultPrefix());
        ApplicationUser user = myUserManager.getUserByKey(sync.getUserKey());
        if (user == null) {
          slog.warn("cannot run: user '" + sync.getUserKey() + "' is not found");
          return;
        }
        // Everything below runs as the instance owner, so forest access and changes follow that
        // user's permissions.
        StructureAuth.sudo(user, false, new SimpleCallable<Void>() {
          @Nullable
          public Void call() {
            long instanceId = sync.getId();
            long structureId = sync.getStructureId();
            ForestSource forestSource = getForestSource(structureId, slog);
            if (forestSource == null) {
              return null;
            }
            IncrementalSyncData syncData = getSyncData(sync, forestSource, slog);
            if(syncData == null)
              return null;
            // Instance id 0 is a one-time resync with no bookmarks to keep. For an incremental
            // run, the runner's history version is 0, but markSeenEvents keeps the version already
            // buffered by getDcStructureEvents.
            if(instanceId != 0) {
              int latestForestVersion = getLatestHistoryVersion(structureId);
              myIncrementalSyncRunner.markSeenEvents(instanceId, latestForestVersion);
            }
            runSync0(sync, syncData, forestSource, slog);
            return null;
          }
        });
      }

      /**
       * @param syncData data prepared by {@link #getSyncData}
       */
      private void runSync0(@NotNull DataBasedSyncInstance syncInstance, IncrementalSyncData syncData,
          ForestSource forestSource, SyncLogger slog)
      {
        // These asserts hold because runSync is entered under sudo as the owner, and both runners
        // return only instances with a resolved synchronizer.
        assert Util.equals(StructureAuth.getUserKey(), syncInstance.getUserKey());
        assert syncInstance.getSynchronizer() != null : syncInstance;
        IndexUtils.flushThreadLocalSearchers();
        StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
        slog.info("started");
        // Progress is reported only for runs started with a known process id. The status becomes
        // FINISHED in finally whether or not the run succeeded.
        ProcessFeedback feedback = myProcessManager.getFeedback(syncInstance.getData().processId);
        if(feedback != null)
          feedback.setStatus(ProcessStatus.RUNNING);
        boolean success = false;
        long startTime = System.nanoTime();
        // While the synchronizer runs, messages go under its own class with no prefix, and the
        // prefix is moved into the thread name. Both are restored in finally.
        String syncPrefix = slog.getPrefix();
        slog.setPrefix("");
        slog.setLogger(LoggerFactory.getLogger(synchronizer.getClass()));
        // The resources close in reverse order even on exceptions. This clears the thread-local
        // logger and running id and restores the thread name.
        try (SyncLoggerSetter sls = new SyncLoggerSetter();
             ThreadNameAppender tna = new ThreadNameAppender();
             RunningSyncInstanceSetter rsis = new RunningSyncInstanceSetter()) {
          sls.set(slog);
          tna.append(syncPrefix);
          rsis.set(syncInstance.getId());
          runSync1(synchronizer, syncInstance, syncData, forestSource);
          success = true;
        } catch(StructureException e) {
          String specificMsg = slog.warnStructureException(e);
          recordFailure(syncInstance, syncData, specificMsg, e);
        } catch(Exception | LinkageError e) {
          // A StructureStoppedException anywhere in the cause chain marks shutdown, so it is
          // logged only at debug level. A failure entry is still recorded.
          Throwable cause = CommonUtil.getRootCause(e);
          if(cause instanceof StructureStoppedException) // don't warn on this one, we don't need stacktrace on shutdown
            slog.debugException(e);
          else
            slog.warnException(e, "threw exception");
          recordFailure(syncInstance, syncData, null, e);
        } finally {
          slog.setPrefix(syncPrefix);
          slog.setLogger(log);
          infoFinished(slog, startTime, success);
          if(feedback != null)
            feedback.setStatus(ProcessStatus.FINISHED);
        }
      }

      /**
       * Builds a skeleton forest spec secured for the current user, who is the owner under sudo. A
       * missing or inaccessible structure is warned without a stack trace, other errors only in
       * debug, and both return null so the run stops.
       */
      @Nullable
      private ForestSource getForestSource(long structureId, SyncLogger slog) {
        try {
          return myForestService
              .getForestSource(ForestSpec.skeleton(structureId).secure(StructureAuth.getUserKey()));
        } catch (StructureException e) {
          if (e.getError().equals(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE)) {
            slog.warnStructureException(e);
          } else {
            slog.warnExceptionIfDebug(e, "could not run");
          }
          return null;
        }
      }

      /**
       * @param reason can be {@code null}
       */
      private void recordFailure(SyncInstance instance, IncrementalSyncData syncData, String reason, Throwable e) {
        // A given reason replaces the exception in the failure description. Incremental data is
        // included only for autosync runs, and the entry is written only when
        // isActionGroupRecorded(null) holds.
        Map<String, Object> failureDesc =
            SyncAuditLogHelper.getFailureDescription(reason, reason != null ? null : e);
        if (mySyncAuditLog.isActionGroupRecorded(null)) {
          MapObject desc =  SyncAuditLogHelper.createAuditLogEntryDescription(instance, isAutosync() ? syncData : null, failureDesc);
          mySyncAuditLog.recordActions(instance, desc, null);
        }
      }

      /**
       * Converts nanoseconds to milliseconds, so 2,500,000,000 ns logs as 2500ms. Exceptions are
       * swallowed because this runs in a finally block and must not replace the run's outcome.
       */
      private void infoFinished(SyncLogger slog, long startNanoTime, boolean success) {
        try {
          if (log.isInfoEnabled()) {
            long finishNanoTime = System.nanoTime();
            long ms = (finishNanoTime - startNanoTime) / 1000000;
            slog.info("finished", success ? "normally" : "with errors", "in", ms + "ms");
          }
        } catch (Exception ignored) {
        }
      }

      /**
       * Makes the run's SyncLogger available through SyncLogger's thread-local setter while the
       * synchronizer runs, and clears it on close.
       */
      private class SyncLoggerSetter implements AutoCloseable {
        @Override
        public void close() throws Exception {
          SyncLogger.set(null);
        }

        public void set(SyncLogger slog) {
          SyncLogger.set(slog);
        }
      }

      /**
       * Captures the thread name at construction. With a name such as "worker-1", append produces
       * "worker-1 : prefix", and close puts back the captured name.
       */
      private class ThreadNameAppender implements AutoCloseable {
        private final String myThreadName;

        public ThreadNameAppender() {
          myThreadName = Thread.currentThread().getName();
        }

        @Override
        public void close() throws Exception {
          Thread.currentThread().setName(myThreadName);
        }

        public void append(String suffix) {
          Thread.currentThread().setName(myThreadName + " : " + suffix);
        }
      }

      /**
       * Only positive ids are published, so a one-time resync with id 0 sets nothing. close still
       * clears the value.
       */
      private class RunningSyncInstanceSetter implements AutoCloseable {
        @Override
        public void close() throws Exception {
          RunningSyncInstanceId.set(null);
        }

        public void set(long instanceId) {
          if (instanceId > 0) {
            RunningSyncInstanceId.set(instanceId);
          }
        }
      }
    }

    /**
     * Bookmarks are double-buffered. Reads during a run use the last* maps, writes go to the *Buf
     * maps, and prepareEvents swaps them afterwards, so values written in one run take effect in
     * the next.
     */
    private class IncrementalSyncRunner extends SyncRunner {
      /**
       * Filled by drainEvents during a run and cleared by prepareEvents after it.
       */
      final SyncEventList<SyncEvent.Jira> curJiraEvents = new SyncEventList<SyncEvent.Jira>();
      final SyncEventList<SyncEvent.Structure> curStructureEvents = new SyncEventList<SyncEvent.Structure>();
      final LongIntHppcOpenHashMap curEnabledAutosyncs  // {sync id -> history version}
        = new LongIntHppcOpenHashMap();
      /**
       * Per instance, the last event node it has seen. getEvents starts from that node's
       * successor.
       */
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>> lastJiraEvents =
          new LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>>();
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>> lastStructureEvents =
          new LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>>();
      /**
       * Per instance, the last structure history version it has processed.
       */
      LongIntOpenHashMap lastHistoryVersions = new LongIntOpenHashMap();
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>> lastJiraEventsBuf =
          new LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>>();
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>> lastStructureEventsBuf =
          new LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>>();
      LongIntOpenHashMap lastHistoryVersionsBuf = new LongIntOpenHashMap();
      /**
       * Reset at the start of each getSyncData and set when event counts exceed a limit.
       * runIncrementalSync reads it right after the run.
       */
      boolean resyncRequired;

      /**
       * Remembers the last events seen by the given sync instance, so that they are not processed
       * on its next run. The values already recorded during this job run are kept.
       *
       * @param instanceId - sync instance that has seen the events
       * @param latestHistoryVersion - latest history version seen by this sync instance
       */
      public void markSeenEvents(long instanceId, int latestHistoryVersion)
      {
        // putIfAbsent keeps bookmarks already written during this run, such as the version
        // buffered by getDcStructureEvents.
        lastJiraEventsBuf.putIfAbsent(instanceId, curJiraEvents.getLast());
        lastStructureEventsBuf.putIfAbsent(instanceId, curStructureEvents.getLast());
        lastHistoryVersionsBuf.putIfAbsent(instanceId, latestHistoryVersion);
      }

      public void afterSyncJob() {
        prepareEvents();
        handleDetectedCycles();
      }

      /**
       * Swaps in the bookmarks buffered this run and starts empty buffers. Any instance that wrote
       * no bookmark this run has none on the next one.
       */
      private void prepareEvents() {
        curJiraEvents.clear();
        curStructureEvents.clear();
        curEnabledAutosyncs.clear();
        lastJiraEvents = lastJiraEventsBuf;
        lastStructureEvents = lastStructureEventsBuf;
        lastHistoryVersions = lastHistoryVersionsBuf;
        lastJiraEventsBuf = new LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>>();
        lastStructureEventsBuf = new LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>>();
        lastHistoryVersionsBuf = new LongIntOpenHashMap();
      }

      /**
       * Drained cycles are pairs of instance ids. Both members are disabled only when stopping is
       * enabled, and mail goes out only when outgoing mail is available.
       */
      private void handleDetectedCycles() {
        LongParallelList detectedCycles = mySyncCycleGuard.drainDetectedCycles();
        if (!detectedCycles.isEmpty()) {
          boolean stopEnabled = mySyncCycleGuard.isStopEnabled();
          if (stopEnabled)
            stopCycledSyncs(detectedCycles);
          if (MailSender.isOutgoingMailAvailable()) {
            sendCycleMails(detectedCycles, stopEnabled);
          }
        }
      }

      private void stopCycledSyncs(LongParallelList detectedCycles) {
        // Both columns go into one set, so cycles (5,7) and (7,9) disable {5,7,9}, each once.
        LongOpenHashSet syncsToDisable = LongOpenHashSet.createForAdd(detectedCycles.size());
        syncsToDisable.addAll(detectedCycles.createListAccessor(0));
        syncsToDisable.addAll(detectedCycles.createListAccessor(1));
        if(!syncsToDisable.isEmpty()) {
          log.warn("Disabling synchronizer instances because of cycles: " + syncsToDisable.toString());
          myStatisticsManager.addTotalCountAsync("sync.cycle.stopped", syncsToDisable.size());
          for(LongIterator it : syncsToDisable) {
            try {
              // Goes through setAutosyncEnabled, which throws for instances whose synchronizer is
              // no longer available. Such failures are only logged.
              setAutosyncEnabled(it.value(), false);
            } catch (StructureSynchronizerException e) {
              log.warn(this + " failed to disable " + it.value(), e);
            }
          }
        }
      }

      /**
       * Mails are sent from a separate system job so the sync job does not wait on mail. Each
       * drained pair is read into a two-element array and handled in turn.
       */
      private void sendCycleMails(final LongParallelList detectedCycles, final boolean stopEnabled) {
        try {
          myJobManager.execute(new SystemStructureJob() {
            protected void doJob() throws Exception {
              int maxAutosyncs = mySyncCycleGuard.getMaxAutosyncs();
              LongParallelList.Iterator it = detectedCycles.iterator(0);
              long[] syncs = new long[2];
              while(it.hasNext()) {
                it.next(syncs);
                sendCycleMails(syncs[0], syncs[1], stopEnabled, maxAutosyncs);
              }
            }
          }, "system");
        } catch (StructureJobException e) {
          log.warn("Cannot send sync cycle email", e);
        }
      }

      /**
       * Does nothing if either instance has been deleted or a structure cannot be read. When both
       * instances share a structure, it is loaded only once.
       */
      private void sendCycleMails(long sync1, long sync2, boolean stopEnabled, int maxAutosyncs) {
        SyncInstance instance1 = getSyncInstance(sync1);
        SyncInstance instance2 = getSyncInstance(sync2);
        if(instance1 == null || instance2 == null)
          return; // sync instance has been deleted;
        boolean sameStructure = instance1.getStructureId() == instance2.getStructureId();
        Structure structure1 = getStructure(instance1.getStructureId());
        Structure structure2 = sameStructure ? structure1 : getStructure(instance2.getStructureId());
        if(structure1 == null || structure2 == null)
          return;
        mySyncCycleMails.sendMails(instance1, instance2, structure1, structure2, stopEnabled, maxAutosyncs);
      }

      /**
       * Reads the structure under sudo with PermissionLevel.NONE. It returns null after logging
       * when the lookup fails.
       */
      private Structure getStructure(final long structureId) {
        try {
          return StructureAuth.sudo(new StructureCallable<Structure>() {
            public Structure call() throws StructureException {
              return myStructureManager.getStructure(structureId, PermissionLevel.NONE);
            }
          });
        } catch (StructureException e) {
          log.warn("Cannot send synchronizer cycle e-mail", e);
          return null;
        }
      }

      /**
       * Drops the current events and all bookmarks, so after a job cleanup every instance starts
       * without a bookmark.
       */
      public void cleanup() {
        curJiraEvents.clear();
        curStructureEvents.clear();
        lastJiraEvents.clear();
        lastStructureEvents.clear();
        lastHistoryVersions.clear();
        lastJiraEventsBuf.clear();
        lastStructureEventsBuf.clear();
        lastHistoryVersionsBuf.clear();
      }

      /**
       * Relies on the synchronizer already resolved in the cached instance. When it is missing,
       * unavailable or lacks autosync, the run is skipped with a warning.
       */
      @Override
      protected DataBasedSyncInstance prepareAndValidate(DataBasedSyncInstance syncInstance) {
        StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
        if (synchronizer == null || !synchronizer.isAvailable() || !synchronizer.isAutosyncSupported()) {
          log.warn("cannot run autosync for #{}: synchronizer {} is not available for autosync",
            syncInstance.getId(), synchronizer);
          return null;
        }
        return syncInstance;
      }

      @Override
      protected boolean isAutosync() {
        return true;
      }

      @Override
      protected IncrementalSyncData getSyncData(DataBasedSyncInstance sync, ForestSource forestSource, SyncLogger slog) {
        // Structure events are gathered first, then Jira events. A null from either postpones the
        // run or falls back to resync. Runs with no events are skipped, and so are runs flagged as
        // part of a cycle.
        resyncRequired = false;
        long id = sync.getId();
        // Events produced by this instance's own runs are excluded, so a sync does not react to
        // its own changes.
        La<SyncEvent, Boolean> notByThisSync = byThisSync(id).not();
        List<SyncEvent.Structure> structureEvents =
            getStructureEvents(sync.getStructureId(), forestSource, id, notByThisSync, slog);
        if (structureEvents == null) {
          return null;
        }
        List<SyncEvent.Jira> jiraEvents = getJiraEvents(id, notByThisSync, slog);
        if (jiraEvents == null) {
          return null;
        }
        slog.debug("JIRA events:", jiraEvents.size(), jiraEvents);
        slog.debug("Structure events:", toDebugString(structureEvents, slog));
        if(jiraEvents.isEmpty() && structureEvents.isEmpty()) {
          slog.debug("skipping: no events");
          return null;
        }
        if(mySyncCycleGuard.detectCycle(id, Iterables.concat(structureEvents, jiraEvents))) {
          myStatisticsManager.addTotalCountAsync("sync.cycle.detected");
          return null;
        }
        return new EventBasedIncrementalSyncData(myRowManager, jiraEvents, structureEvents);
      }

      @Nullable
      private List<SyncEvent.Structure> getStructureEvents(long structureId, ForestSource forestSource, long instanceId,
        La<SyncEvent, Boolean> notByThisSync, SyncLogger slog) {
        // In-memory events are limited to this structure and exclude the instance's own changes.
        La<SyncEvent.Structure, Boolean> eventFilter = forStructure(structureId).and(notByThisSync);
        List<SyncEvent.Structure> nonDcEvents =
            getEvents(instanceId, eventFilter, curStructureEvents, lastStructureEvents, lastStructureEventsBuf, slog);
        if (nonDcEvents == null) {
          return null;
        }

        // Runs even when in-memory events were found, so the history-version bookmark always
        // advances through lastHistoryVersionsBuf.
        List<SyncEvent.Structure> dcEvents = getDcStructureEvents(instanceId, structureId, notByThisSync, slog);
        if (dcEvents == null) {
          return null;
        }

        // Events from history are used only when the in-memory list for this structure is empty.
        List<SyncEvent.Structure> events = nonDcEvents.isEmpty() ? dcEvents : nonDcEvents;

        int nEvents = events.size();
        if(nEvents > myMaxStructureChangesAutosyncFixed) {
          // Example: with the defaults, 12000 events on a forest of 5000 rows exceed 10000 and
          // trigger resync, while a 7000-row forest allows up to 14000.
          int maxChangesDynamic = myMaxStructureChangesAutosyncCoeff * forestSource.getLatest().getForest().size();
          if(nEvents > maxChangesDynamic) {
            slog.warn("falling back to resync because of", nEvents, ">", maxChangesDynamic, "structure changes");
            myStatisticsManager.addTotalCountAsync("sync.resyncFallback.structure");
            resyncRequired = true;
            return null;
          }
        }
        return events;
      }

      /**
       * Loads history events after the instance's last version and keeps only the contiguous
       * prefix. Example: with lastVer 10 and entries (prev 10, v11), (11, v12), (14, v15), the
       * third breaks at a gap, two events remain, and the bookmark becomes 12.
       */
      private List<SyncEvent.Structure> getDcStructureEvents(long instanceId, long structureId,
          La<SyncEvent, Boolean> notByThisSync, SyncLogger slog) {
        int lastVer = getLastHistoryVersion(instanceId, structureId);

        List<SyncEvent.Structure> allEvents =
            mySyncEventsManager.getStructureEvents(structureId, lastVer, Integer.MAX_VALUE);

        // keep only the events up to the first gap in the version history
        int curVer = lastVer;
        int maxEventIdx = 0;
        for (int allEventsSize = allEvents.size(); maxEventIdx < allEventsSize; maxEventIdx++) {
          HistoryEntry entry = allEvents.get(maxEventIdx).getHistoryEntry();
          int pv = entry.getPrevVersion();
          // When curVer is 0 (no known starting version), the first entry is never treated as a
          // gap.
          if (pv > curVer && curVer > 0) {
            // found a hole in history of this branch.
            break;
          }
          curVer = entry.getVersion();
        }

        if (maxEventIdx < allEvents.size()) {
          slog.info("history gap: from v" + curVer, "to v" + allEvents.get(maxEventIdx).getHistoryEntry().getVersion());
          allEvents = allEvents.subList(0, maxEventIdx);
        }
        lastHistoryVersionsBuf.put(instanceId, curVer);

        // Finding the instance's own changes among its unseen events is reported to the cycle
        // guard.
        if (byThisSync(instanceId).any(allEvents)) {
          mySyncCycleGuard.prevRunWasProductive(instanceId);
        }
        List<SyncEvent.Structure> filteredEvents = notByThisSync.filter(allEvents);
        if(!isGoodTimeToSync(filteredEvents, slog)) {
          // A postponed run keeps its old history version, so the same events are read again next
          // time.
          lastHistoryVersionsBuf.put(instanceId, lastVer);
          return null;
        }
        return filteredEvents;
      }

      /**
       * Precedence: the bookmark from the previous run, then the version recorded when autosync
       * was enabled, then the structure's current latest version, so a fresh start does not replay
       * old history. Each lget reads the entry found by the containsKey just before it.
       */
      private int getLastHistoryVersion(long instanceId, long structureId) {
        int lastVer;
        if(lastHistoryVersions.containsKey(instanceId))
          lastVer = lastHistoryVersions.lget();
        else if(curEnabledAutosyncs.containsKey(instanceId))
          lastVer = curEnabledAutosyncs.lget();
        else
          lastVer = mySyncEventsManager.getLatestHistoryVersion(structureId);
        return lastVer;
      }

      /**
       * Jira events are not filtered by structure, only by excluding this instance's own changes.
       * Exceeding the limit sets resyncRequired and returns null.
       */
      @Nullable
      private List<SyncEvent.Jira> getJiraEvents(long instanceId, La<SyncEvent, Boolean> notByThisSync, SyncLogger slog) {
        List<SyncEvent.Jira> jiraEvents = getEvents(instanceId, notByThisSync,
            curJiraEvents, lastJiraEvents, lastJiraEventsBuf, slog);
        if(jiraEvents == null) return null;
        if(jiraEvents.size() > myMaxJiraChangesAutosync) {
          slog.warn("falling back to resync because of", jiraEvents.size(), ">", myMaxJiraChangesAutosync,
              "changes in JIRA");
          myStatisticsManager.addTotalCountAsync("sync.resyncFallback.jira");
          resyncRequired = true;
          return null;
        }
        return jiraEvents;
      }

      /**
       * @return filtered list of events or null if it's time to postpone the sync.
       */
      private <E extends SyncEvent> List<E> getEvents(long instanceId, La<? super E, Boolean> eventFilter,
        SyncEventList<E> curEvents, LongObjMap<SyncEventNode<E>> lastEvents,
        WritableLongObjMap<SyncEventNode<E>> lastEventsBuf, SyncLogger slog)
      {
        // Without a bookmark, or when nothing follows the bookmarked node, the whole current list
        // is treated as unseen.
        SyncEventNode<E> lastSeen = lastEvents.get(instanceId);
        SyncEventList<E> unseenEvents;
        if(lastSeen != null && lastSeen.next != null)
          unseenEvents = new SyncEventList<E>(lastSeen.next, null);
        else
          unseenEvents = curEvents;

        // Finding the instance's own changes among its unseen events is reported to the cycle
        // guard.
        if(byThisSync(instanceId).any(unseenEvents))
          mySyncCycleGuard.prevRunWasProductive(instanceId);

        List<E> events = eventFilter.filter(unseenEvents);
        if(!isGoodTimeToSync(events, slog)) {
          // On postponement the previous bookmark is written back, so the next run starts from the
          // same point.
          lastEventsBuf.put(instanceId, lastSeen);
          return null;
        }
        return events;
      }

      /**
       * Treats the first event as the oldest and the last as the newest. Example with max 15000 ms
       * and min 3000 ms: oldest 20 s old runs; oldest 10 s old and newest 1 s old postpones;
       * newest 5 s old runs. An empty list always runs.
       */
      private boolean isGoodTimeToSync(List<? extends SyncEvent> events, SyncLogger slog) {
        if(events.isEmpty()) return true;
        long now = System.currentTimeMillis();
        long firstEventTime = events.get(0).getTimestamp();
        if(myMaxSyncReactionDelay > 0 && now - firstEventTime >= myMaxSyncReactionDelay)
          return true;
        long lastEventTime = events.get(events.size() - 1).getTimestamp();
        if(myMinSyncReactionDelay > 0 && now - lastEventTime < myMinSyncReactionDelay) {
          slog.info("postponing: too little time passed since {}", lastEventTime);
          return false;
        }
        return true;
      }

      /**
       * Returns 0 for incremental runs. markSeenEvents then keeps the version getDcStructureEvents
       * already buffered, since getSyncData always reaches that method before returning data.
       */
      @Override
      protected int getLatestHistoryVersion(long structureId) {
        return 0;
      }

      @Override
      protected void runSync1(StructureSynchronizer synchronizer, DataBasedSyncInstance syncInstance,
          IncrementalSyncData syncData, ForestSource forestSource) throws StructureException {
        synchronizer.sync(syncInstance, syncData, forestSource);
      }

      /**
       * Matches events whose recorded sync instance id equals this one. Events with no instance id
       * never match.
       */
      private La<SyncEvent, Boolean> byThisSync(final long syncInstanceId) {
        return new La<SyncEvent, Boolean>() {
          @Override
          public Boolean la(SyncEvent event) {
            Long eventSyncInstanceId = event.getSyncInstanceId();
            return eventSyncInstanceId != null && eventSyncInstanceId == syncInstanceId;
          }
        };
      }

      /**
       * Matches structure events whose history entry belongs to the given structure.
       */
      private La<SyncEvent.Structure, Boolean> forStructure(final long structureId) {
        return new La<SyncEvent.Structure, Boolean>() {
          @Override
          public Boolean la(SyncEvent.Structure event) {
            return event.getHistoryEntry().getStructure() == structureId;
          }
        };
      }

      /**
       * Builds a one-line summary for debug logs and returns "" when debug is off. It gives the
       * count and version range, then per event its instance id, user, version and changes coded
       * A/C/M/R with their forests and positions.
       */
      private String toDebugString(List<SyncEvent.Structure> structureEvents, SyncLogger slog) {
        if(!log.isDebugEnabled())
          return "";
        StringBuilder sb = new StringBuilder();
        sb.append(structureEvents.size());
        if(!structureEvents.isEmpty()) {
          sb.append(" v").append(structureEvents.get(0).getHistoryEntry().getVersion());
          sb.append("...v").append(structureEvents.get(structureEvents.size() - 1).getHistoryEntry().getVersion());
        }
        sb.append(" ");
        // Produces "" for the first event and ", " for every later one.
        Iterator<String> eventSep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
        for(SyncEvent.Structure structureEvent : structureEvents) {
          HistoryEntry historyEntry = structureEvent.getHistoryEntry();
          sb.append(eventSep.next()).append("{");
          sb.append(structureEvent.getSyncInstanceId());
          sb.append(" @").append(historyEntry.getUserKey());
          sb.append(" v").append(historyEntry.getVersion());
          sb.append(" [");
          String changeSep = "";
          for(HistoryEntry.Change c : historyEntry.getChanges()) {
            sb.append(changeSep);
            changeSep = " ";
            switch (c.getOperation()) {
            case ADD: sb.append("A("); slog.appendForest(c.getForest(), sb); appendTo(slog, sb, c); sb.append(')'); break;
            case COPY: sb.append("C("); slog.appendForest(c.getForest(), sb); appendTo(slog, sb, c); sb.append(')'); break;
            case MOVE: sb.append("M("); slog.appendForest(c.getForest(), sb); appendFrom(slog, sb, c); sb.append(" =>"); appendTo(slog, sb, c); sb.append(')'); break;
            case REMOVE: sb.append("R("); slog.appendForest(c.getForest(), sb); appendFrom(slog, sb, c); sb.append(')'); break;
            }
          }
          sb.append("]}");
        }
        return sb.toString();
      }

      private void appendFrom(SyncLogger slog, StringBuilder sb, HistoryEntry.Change c) {
        sb.append(" u("); slog.appendRows(c.getPathFrom(), sb).append(')');
        sb.append(" a"); slog.appendRows(c.getAfterFrom(), sb);
      }

      private void appendTo(SyncLogger slog, StringBuilder sb, HistoryEntry.Change c) {
        sb.append(" u("); slog.appendRows(c.getPathTo(), sb).append(')');
        sb.append(" a"); slog.appendRows(c.getAfterTo(), sb);
      }
    }

    /**
     * Runs a full resync for a stub instance. The synchronizer is resolved by module key and the
     * parameters are restored from the stored string, so this also works for one-time requests
     * that have no cached instance.
     */
    private class ResyncRunner extends SyncRunner {
      @Override
      protected DataBasedSyncInstance prepareAndValidate(DataBasedSyncInstance syncStub) {
        SyncInstanceData data = syncStub.getData();
        ExtensionService.StructureSynchronizers ss = myExtensionService.getStructureSynchronizers();
        String moduleKey = syncStub.getSynchronizerModuleKey();
        StructureSynchronizer synchronizer = ss.getSynchronizer(moduleKey);
        if(synchronizer == null || !synchronizer.isAvailable()) {
          log.warn("cannot resync {}: synchronizer {} is not available", syncStub, synchronizer);
          return null;
        }
        Object params;
        try {
          params = restoreParams(synchronizer, data);
        } catch (StructureSynchronizerException e) {
          log.warn("cannot resync " + syncStub + ": cannot restore synchronizer parameters", e);
          return null;
        }
        return new DataBasedSyncInstance(data, synchronizer, params);
      }

      @Override
      protected boolean isAutosync() {
        return false;
      }

      @Nullable
      @Override
      protected IncrementalSyncData getSyncData(DataBasedSyncInstance sync, ForestSource forestSource, SyncLogger slog) {
        // Never null, so a resync always proceeds once its forest source is available.
        return EMPTY_INCREMENTAL_SYNC_DATA;
      }

      /**
       * The current latest version becomes the instance's bookmark, so incremental runs after a
       * resync skip history up to that point.
       */
      @Override
      protected int getLatestHistoryVersion(long structureId) {
        return mySyncEventsManager.getLatestHistoryVersion(structureId);
      }

      @Override
      protected void runSync1(StructureSynchronizer synchronizer, DataBasedSyncInstance syncInstance,
          IncrementalSyncData ignored, ForestSource forestSource) throws StructureException {
        synchronizer.resync(syncInstance, forestSource);
      }
    }
  }

  /**
   * Builds a cache entry from the stored row. When the module is not registered, the synchronizer
   * and parameters are both null, and the instance still loads.
   */
  private class SyncInstanceLoader implements Cache.Loader<Long, DataBasedSyncInstance> {
    @NotNull
    @Override
    public DataBasedSyncInstance load(@NotNull Long instanceId) throws StructureSynchronizerException {
      SyncInstanceData data = mySyncInstanceIO.get(instanceId);
      ExtensionService.StructureSynchronizers synchronizers =
          myExtensionService.getStructureSynchronizers();
      StructureSynchronizer synchronizer = synchronizers.getSynchronizer(data.moduleKey);
      Object params = restoreParams(synchronizer, data);
      return new DataBasedSyncInstance(data, synchronizer, params);
    }
  }

  /**
   * Id 0 is rejected with a warning and an empty list. Other ids are narrowed to int before being
   * bound to the query.
   */
  private class SyncInstanceByStructureLoader implements Cache.Loader<Long, LongList> {
    private final StrongLazyReference<String> mySql =
        myActiveObjects.sql("SELECT %s FROM %s WHERE %s = ?", "ID", SyncInstanceAO.class,
            "C_STRUCTURE_ID");

    @NotNull
    @Override
    public LongList load(@NotNull Long id) throws SQLException {
      int structureId = CommonUtil.toInt(id);
      if (id == 0) {
        log.warn("Invalid structure id " + id);
        return LongList.EMPTY;
      }
      return new LongArray(loadIds(mySql.get(), structureId));
    }
  }

  /**
   * The key is ignored: every load returns all enabled ids, sorted and deduplicated so they can
   * back a LongSortedSet.
   */
  private class EnabledSyncInstancesLoader implements Cache.Loader<String, LongSortedSet> {
    private final StrongLazyReference<String> mySql =
        myActiveObjects.sql("SELECT %s FROM %s WHERE %s = ?",
            "ID", SyncInstanceAO.class, "C_ENABLED");

    @NotNull
    @Override
    public LongSortedSet load(@NotNull String key) throws SQLException {
      LongArray syncs = loadIds(mySql.get(), true);
      syncs.sortUnique();
      return LongListSet.setFromSortedUniqueList(syncs);
    }
  }

  /**
   * records events on Structure and JIRA.
   */
  private class SyncEventReportingListener implements IssueListener, StructureListener {
    /**
     * Records each Jira change for later draining by the job.
     */
    @Override
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      mySyncEventsManager.recordJiraEvent(event);
    }

    @Override
    public void onStructuresChanged(LongObjMap<HistoryEntry> structureChanges) {
      // Each changed structure's history entry is recorded separately, in the map's iteration
      // order.
      for (LongObjIterator<HistoryEntry> structureChange : structureChanges) {
        mySyncEventsManager.recordStructureEvent(structureChange.right());
      }
    }
  }
}
