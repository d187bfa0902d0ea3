/*
 * Stores synchronizer instances bound to structures, caches them, and runs a scheduled job that
 * applies recorded Jira and structure changes to the instances with autosync enabled. Public
 * methods first validate their input and call check(), which starts the component on first use.
 * They then write through SyncInstanceIO, invalidate the affected caches in finally blocks, and
 * add an audit log entry. A listener hands every change to SyncEventsManager, and each job run
 * drains those events, orders the enabled instances, and runs each one incrementally or as a full
 * resync. Seen-event markers go into buffers during a run and are swapped in only after it ends.
 */
package com.almworks.jira.structure.services2g.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongIterators;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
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
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.StructureStoppedException;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.event.StructureListener;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.process.ProcessFeedback;
import com.almworks.jira.structure.api2g.process.ProcessStatus;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.IncrementalSyncData;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.api2g.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api2g.sync.SyncEvent;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.ext.sync2g.StructureVerifyingSynchronizer;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.services.ReindexLocker;
import com.almworks.jira.structure.services.performance.audit.PerformanceObserver;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.services2g.ProcessHandleManagerImpl;
import com.almworks.jira.structure.services2g.entity.SyncInstanceAO;
import com.almworks.jira.structure.util.ClusterExclusiveWorkNodeFlag;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.SimpleCallable;
import com.almworks.jira.structure.util.StructureCallable;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.Starter;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.mail.MailService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugin.event.PluginEventManager;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a caching component so clearCaches can drop all three caches at once. The base class
 * lifecycle hooks startComponent and stopComponent start and stop the scheduled synchronization
 * job and the event listeners.
 */
public class AOBasedSyncManager extends StructureLifecycleAwareComponent implements StructureSyncManager, CachingComponent {

  static final Logger log = LoggerFactory.getLogger(AOBasedSyncManager.class);
  /**
   * Shared value that ResyncRunner.getSyncData returns. A resync ignores event data, but runSync
   * stops when getSyncData returns null, so resyncs need a non-null placeholder to go ahead.
   */
  private static final IncrementalSyncData EMPTY_INCREMENTAL_SYNC_DATA = new EmptyIncrementalSyncData();

  /**
   * Period in milliseconds between scheduled job runs. When it is zero or negative, start0
   * schedules nothing, and runs then happen only through runSyncJob.
   */
  private final long myAutosyncInterval = Long.getLong("structure.sync.autosync.interval", 2000);
  /**
   * When enabled, runSyncs drains the event queues again before each incremental sync. Events that
   * arrived while earlier instances in the same run were syncing then reach the later instances
   * without waiting for the next run.
   */
  private final boolean myPresyncEventPullEnabled = !Boolean.getBoolean("structure.sync.presync.event.pull.disabled");
  /**
   * Structure event count above which the forest-size limit is also checked. Example with the
   * defaults 10000 and 2: 12000 events on a 5000-row forest exceed the dynamic limit of 10000, so
   * a resync runs. On an 8000-row forest the limit is 16000, so the sync stays incremental.
   */
  private final int myMaxStructureChangesAutosyncFixed =
    Integer.getInteger("structure.sync.autosync.maxStructureChangesFixed", 10000);
  private final int myMaxStructureChangesAutosyncCoeff =
    Integer.getInteger("structure.sync.autosync.maxStructureChangesCoeff", 2);
  /**
   * An instance with more unseen Jira events than this falls back to a full resync. For example,
   * 10001 events against the default 10000 triggers the fallback.
   */
  private final int myMaxJiraChangesAutosync = Integer.getInteger("structure.sync.autosync.maxJiraChanges", 10000);
  /**
   * Delays in milliseconds used by isGoodTimeToSync. The minimum postpones a sync while events are
   * still arriving. The maximum forces a sync once the oldest pending event is that old. A value
   * of zero or less turns either check off.
   */
  private final long myMinSyncReactionDelay = Integer.getInteger("structure.sync.mindelay", 0);
  private final long myMaxSyncReactionDelay = Integer.getInteger("structure.sync.maxdelay", 15000);
  /**
   * Number of milliseconds stopComponent waits for a running job to release myJobLock before it
   * logs a timeout and goes on stopping.
   */
  private final long myStopSynchronizationJobTimeout = Long.getLong("structure.sync.stopSynchronizationJobTimeout", 10000);

  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDbProvider;
  private final ExtensionService myExtensionService;
  private final PerformanceObserver myPerformanceObserver;
  private final ReindexLocker myReindexLocker;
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
  /** Does this node do autosync work? Only on DC will be ever set to false, and only after the component is started. */
  private volatile boolean myNodeDoesSynchronization;
  /**
   * Indicates whether this node is the exclusive work node that does the autosync work in the cluster.
   * Null when not running on Data Center.
   */
  @Nullable
  private final ClusterExclusiveWorkNodeFlag myWorkNodeFlag;
  /**
   * Reads and writes sync instance rows. Every public mutator goes through it and then invalidates
   * the caches below.
   */
  private final SyncInstanceIO mySyncInstanceIO;
  /**
   * Instances keyed by ID, built by SyncInstanceLoader with the synchronizer resolved at load
   * time. The synchronizer is null if its module was not registered at that moment.
   */
  private final Cache<Long, DataBasedSyncInstance> mySyncInstanceCache;
  /**
   * IDs of the instances installed on each structure, loaded by SyncInstanceByStructureLoader with
   * a direct SQL query.
   */
  private final Cache<Long, LongList> mySyncInstancesByStructureCache;
  /**
   * Non-expiring cache with the single key "*", which maps to the sorted set of IDs whose enabled
   * flag is set. The set-difference and intersection logic in manageEnabledSyncInstances relies on
   * it being sorted.
   */
  private final Cache<String, LongSortedSet> myEnabledSyncInstancesCache;
  private final SynchronizationJob mySynchronizationJob;
  private final SyncEventReportingListener mySyncEventReportingListener;
  private final SyncMails mySyncMails;
  private final SyncCycleGuard mySyncCycleGuard;
  private final SyncCycleMails mySyncCycleMails;

  /**
   * Starts the component unless it has been stopped. Note that {@link #check()} already invokes this starter.
   */
  private final Starter myStarter = new Starter("Structure-Sync-Manager") {
    @Override
    protected void doStart() {
      if (!isStopped()) {
        start0();
      }
    }
  };

  /**
   * Job ID returned by the job manager when the autosync job is scheduled. Zero means nothing is
   * scheduled. It is volatile because stopComponent reads and resets it on a different thread from
   * start0.
   */
  private volatile long mySynchronizationJobId = 0;

  public AOBasedSyncManager(AOHelper ao, SyncToolsFactory syncToolsFactory, StructureDatabaseProvider databaseProvider,
    ClusterLockService clusterLockService, ExtensionService extensionService, PluginEventManager eventManager,
    StructurePluginHelper helper, ReindexLocker reindexLocker, StructureManager structureManager,
    ForestService forestService, RowManager rowManager, StructureJobManager jobManager,
    SyncEventsManager syncEventsManager, IssueEventBridge issueEventBridge,
    StructureStatisticsManager statisticsManager, MailService mailService, UserUtil userUtil,
    VelocityRequestContextFactory contextFactory, ProcessHandleManagerImpl processManager,
    SyncAuditLog syncAuditLog, UserManager userManager, ClusterManager clusterManager,
    PropertyService propertyService, PerformanceObserver performanceObserver)
  {
    super(helper.getPluginAccessor(), eventManager, "sync-manager", true);
    myActiveObjects = ao;
    myDbProvider = databaseProvider;
    myExtensionService = extensionService;
    // setSyncManager returns the observer itself, so the field holds the same observer, which now
    // has a back reference to this manager.
    myPerformanceObserver = performanceObserver.setSyncManager(this);
    myReindexLocker = reindexLocker;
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

    // On Data Center the work node flag's stateChanged callback is the only writer of
    // myNodeDoesSynchronization. Until the flag is started in start0, the field stays false and
    // doJob returns at once.
    if (CommonUtil.isDataCenter()) {
      myWorkNodeFlag = new ClusterExclusiveWorkNodeFlag("autosync", clusterManager.getNodeId(),
        clusterLockService, propertyService) {
        @Override
        protected void stateChanged(boolean state) {
          myNodeDoesSynchronization = state;
        }
      };
      // myNodeDoesSynchronization will be set via myWorkNodeFlag once it is started in start0()
    } else {
      // not on Data Center: this node always synchronizes
      myNodeDoesSynchronization = true;
      myWorkNodeFlag = null;
    }

    mySyncInstanceIO = new SyncInstanceIO(myActiveObjects);
    // Both the instance cache and the per-structure cache use the expiry configured under this
    // property key. The enabled-set cache never expires and depends only on explicit invalidation.
    CommonCacheSettings settings = CommonCacheSettings.slowlyExpiring("structure.sync.cache.timeout");
    mySyncInstanceCache = syncToolsFactory.getCache("sync-instances", settings, new SyncInstanceLoader());
    mySyncInstancesByStructureCache = syncToolsFactory.getCache("sync-instances-by-structure", settings, new SyncInstanceByStructureLoader());
    myEnabledSyncInstancesCache = syncToolsFactory.getNonExpiringCache("enabled-syncs-instances", new EnabledSyncInstancesLoader());
    mySynchronizationJob = new SynchronizationJob();
    mySyncEventReportingListener = new SyncEventReportingListener();
    mySyncMails = new SyncMails(jobManager, mailService, contextFactory);
    mySyncCycleGuard = new SyncCycleGuard();
    mySyncCycleMails = new SyncCycleMails(statisticsManager, mySyncMails, userUtil);
  }

  /**
   * Runs the base check and then the starter. Because every public method calls check(), the first
   * such call starts the job and registers the listeners if the lifecycle has not done so already.
   */
  @Override
  protected void check() {
    super.check();
    myStarter.start();
  }

  /**
   * Waits for a job run to signal myJobFinished. Returns false if the timeout passes first; see
   * waitUntilNextRunFinishes for which run it waits on.
   */
  boolean waitUntilNextSyncJobFinishes(long time, TimeUnit unit) throws InterruptedException {
    return mySynchronizationJob.waitUntilNextRunFinishes(time, unit);
  }

  /**
   * Runs a job on the caller's thread. Taking myJobLock with lock() first makes the call wait for
   * a scheduled run in progress instead of being skipped by the tryLock in doJob. Reentrancy then
   * lets doJob take the lock again.
   */
  void runSyncJob() {
    check();
    mySynchronizationJob.myJobLock.lock();
    try {
      mySynchronizationJob.doJob();
    } finally {
      mySynchronizationJob.myJobLock.unlock();
    }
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
   * The work node flag is started before the job is scheduled, so the node knows whether it
   * synchronizes before the first run, which has an initial delay of 0. If scheduling fails, the
   * listeners are still registered, so events keep being recorded.
   */
  void start0() {
    if (myWorkNodeFlag != null) {
      myWorkNodeFlag.start();
    }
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
   * The listeners are removed first so no new events are queued, then the schedule is cancelled
   * and the running job is awaited. The work node flag is released last. An interrupt while
   * waiting restores the thread's interrupt status, and the flag is still released.
   */
  @Override
  protected void stopComponent() {
    log.info("{} is stopping", this);
    myIssueEventBridge.removeListener(mySyncEventReportingListener);
    myStructureManager.removeListener(mySyncEventReportingListener);
    long jobId = mySynchronizationJobId;
    if (jobId != 0) {
      myJobManager.cancel(jobId);
      mySynchronizationJobId = 0;
    }
    try {
      boolean syncJobShutDown = mySynchronizationJob.shutdown(myStopSynchronizationJobTimeout);
      if (!syncJobShutDown) {
        log.warn(this + " waiting for synchronization job timed out (" + myStopSynchronizationJobTimeout + "ms)");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (myWorkNodeFlag != null) {
      myWorkNodeFlag.finish();
    }
    log.info("{} has stopped", this);
  }

  /**
   * ID 0 is never looked up and returns null; resyncOnce uses it to mark one-time requests. Load
   * failures are logged only when debug is on and are reported as null.
   */
  @Nullable
  private DataBasedSyncInstance getSyncInstance(@NotNull final Long instanceId) {
    if (instanceId == 0L) return null;
    try {
      return mySyncInstanceCache.get(instanceId);
    } catch (Cache.LoadException e) {
      StructureUtil.warnExceptionIfDebug(log, "", e.getCause());
      return null;
    }
  }

  /**
   * Unwraps the loader failure. A synchronizer exception thrown by the loader is rethrown
   * unchanged, and any other cause is wrapped in StorageSubsystemException with the cause
   * attached.
   */
  @NotNull
  private DataBasedSyncInstance requireSyncInstance(@NotNull final Long instanceId) throws StructureSynchronizerException {
    try {
      return mySyncInstanceCache.get(instanceId);
    } catch (Cache.LoadException wrappedException) {
      Throwable t = wrappedException.getCause();
      if (t instanceof StructureSynchronizerException)
        throw (StructureSynchronizerException) t;
      else
        throw new StorageSubsystemException("unknown exception", t);
    }
  }

  /**
   * A ClassCastException means the params object is not of the type this synchronizer expects. All
   * other failures, including LinkageError, are wrapped so callers handle one checked exception
   * type.
   */
  private static String storeParams(StructureSynchronizer synchronizer, Object params) throws StructureSynchronizerException {
    try {
      return synchronizer.storeParameters(params);
    } catch (ClassCastException e) {
      throw new StructureSynchronizerException(synchronizer + " invalid parameters class", e);
    } catch (Exception | LinkageError e) {
      throw new StructureSynchronizerException(synchronizer + " cannot store parameters", e);
    }
  }

  /**
   * Returns null when the synchronizer module is not registered. The loader can then cache an
   * instance with neither synchronizer nor params, and startInstances reloads such instances
   * later.
   */
  @Nullable
  private static Object restoreParams(@Nullable StructureSynchronizer synchronizer, SyncInstanceData data) throws StructureSynchronizerException {
    if (synchronizer == null) {
      return null;
    }
    try {
      return synchronizer.restoreParameters(data.parameters);
    } catch (Exception | LinkageError e) {
      throw new StructureSynchronizerException(synchronizer + " cannot restore parameters for sync instance #"
        + data.instanceId + " " + data.parameters, e);
    }
  }

  /**
   * Checks which of the provided sync instance IDs have available synchronizers that support autosync.
   * Additionally, verifies synchronizer instances.
   * @return IDs of the provided instances that can be run
   */
  private LongArray startInstances(LongIterator instanceIds) {
    final LongArray started = new LongArray();
    final ExtensionService.StructureSynchronizers synchronizers = myExtensionService.getStructureSynchronizers();
    for (LongIterator instanceIdIt : instanceIds) {
      long instanceId = instanceIdIt.value();
      SyncInstance instance = getSyncInstance(instanceId);
      if (instance == null) continue;
      // The synchronizer is resolved fresh from the extension service on each call, so a module
      // registered since the instance was cached is seen here.
      StructureSynchronizer synchronizer = synchronizers.getSynchronizer(instance.getSynchronizerModuleKey());
      if (synchronizer == null) {
        continue;
      }
      if (instance.getSynchronizer() == null) {
        // the instance was loaded when the module was not available yet; reload it
        mySyncInstanceCache.invalidate(instanceId);
        instance = getSyncInstance(instanceId);
        if (instance == null || instance.getSynchronizer() == null) continue;
      }
      // Instances whose synchronizer is unavailable or lacks autosync support are left out.
      // Because they stay outside myStartedSyncIds, manageEnabledSyncInstances passes them through
      // this method again on the next run.
      if (synchronizer.isAvailable() && synchronizer.isAutosyncSupported()) {
        if (synchronizer instanceof StructureVerifyingSynchronizer) {
          verifyInstance(((StructureVerifyingSynchronizer) synchronizer), instance);
        }
        started.add(instanceId);
      }
    }
    return started;
  }

  /**
   * A verification that reports errors only mails the owner. A verification that throws uninstalls
   * the instance, which deletes its stored definition. A missing owner skips verification with a
   * warning.
   */
  private void verifyInstance(StructureVerifyingSynchronizer synchronizer, SyncInstance instance) {
    try {
      final ApplicationUser owner = myUserManager.getUserByKey(instance.getUserKey());
      if (owner == null) {
        log.warn(this + " cannot verify synchronizer " + instance + " -- owner not found");
        return;
      }
      final ErrorCollection errors = new SimpleErrorCollection();
      synchronizer.verifyInstance(instance, owner, errors);
      if (errors.hasAnyErrors()) {
        sendVerificationErrorEmail(instance, owner, errors);
      }
    } catch (Exception | LinkageError e) {
      log.warn(this + " failed while verifying synchronizer " + instance, e);
      uninstallSynchronizer(instance.getInstanceId());
    }
  }

  private void sendVerificationErrorEmail(final SyncInstance instance, final ApplicationUser owner, final ErrorCollection errors) {
    // The null check covers owner values that are passed in unchecked. Inactive owners get no
    // mail, and only a warning is logged.
    if (owner == null || !owner.isActive()) {
      log.warn("User '" + owner + "' is inactive, cannot send synchronizer verification error e-mail for " + instance);
      return;
    }

    Structure structure;
    try {
      // The structure is read under sudo with PermissionLevel.NONE, so it is found regardless of
      // which user the job thread runs as.
      structure = StructureAuth.sudo(new StructureCallable<Structure>() {
        @Override
        public Structure call() throws StructureException {
          return myStructureManager.getStructure(instance.getStructureId(), PermissionLevel.NONE);
        }
      });
    } catch (StructureException e) {
      log.warn("Cannot send synchronizer verification error e-mail for " + instance, e);
      return;
    }

    Map<String, Object> params = mySyncMails.createDefaultParams();
    // addInstanceParams fills the template parameters under the given keys. When it returns false,
    // no mail is sent.
    if (!SyncMails.addInstanceParams(instance, structure, "instance", "description", "details", "owner", "structure", params))
      return;
    params.put("errors", errors);

    log.info("Sending verification error e-mail for " + instance + " to " + owner);
    myStatisticsManager.addTotalCountAsync("sync.verification.mail");
    mySyncMails.sendMail(owner, "sync-error", params);
  }

  @Nullable
  @Override
  public SyncInstance getInstalledSynchronizer(@Nullable final Long instanceId) {
    if (instanceId == null) return null;
    check();
    return getSyncInstance(instanceId);
  }

  @NotNull
  @Override
  public List<SyncInstance> getInstalledSynchronizersForStructure(@Nullable final Long structureId) {
    if (structureId == null) return Collections.emptyList();
    check();
    LongList syncIds = LongList.EMPTY;
    try {
      syncIds = mySyncInstancesByStructureCache.get(structureId);
    } catch (Cache.LoadException e) {
      log.info("Cannot load sync instances by structure #" + structureId, e.getCause());
    }
    if (syncIds.isEmpty()) {
      return Collections.emptyList();
    }
    List<SyncInstance> syncs = new ArrayList<>(syncIds.size());
    for (LongListIterator i = syncIds.iterator(); i.hasNext();) {
      LongIterator syncId = i.next();
      SyncInstance sync = getSyncInstance(syncId.value());
      if (sync != null) syncs.add(sync);
    }
    return syncs;
  }

  @NotNull
  @Override
  public SyncInstance installSynchronizer(@NotNull StructureSynchronizer synchronizer, @NotNull Long structureId,
    @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    // Instance ID 0 lets SyncInstanceIO.create assign a new ID. restoreSynchronizer passes an
    // existing ID so the instance keeps it.
    return installSynchronizer0(synchronizer, structureId, 0L, params, user);
  }

  @NotNull
  public SyncInstance restoreSynchronizer(@NotNull StructureSynchronizer synchronizer, long structureId,
    long instanceId, @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    return installSynchronizer0(synchronizer, structureId, instanceId, params, user);
  }

  /**
   * All input checks run before check(), so invalid calls fail without starting the component. New
   * instances are stored with autosync off, so the enabled-set cache needs no invalidation. The
   * returned instance wraps the given synchronizer and params object rather than reloading them.
   */
  private SyncInstance installSynchronizer0(@NotNull StructureSynchronizer synchronizer, @NotNull Long structureId,
    long instanceId, @Nullable Object params, @Nullable ApplicationUser user) throws StructureSynchronizerException
  {
    if (synchronizer == null) {
      throw new StructureSynchronizerException("null synchronizer");
    }
    if (user == null) {
      throw new StructureSynchronizerException("null user");
    }
    if (!synchronizer.isAvailable()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    }
    if (structureId == null || structureId <= 0) {
      throw new StructureSynchronizerException("invalid structure ID " + structureId);
    }

    check();

    String moduleKey = synchronizer.getDescriptor().getCompleteKey();
    // The synchronizer's complete module key must resolve in the extension service. An instance
    // bound to an unregistered module could not be loaded back with its synchronizer later.
    checkSynchronizerModuleAvailable(moduleKey, synchronizer);
    String ownerKey = user.getKey();
    String paramsString = storeParams(synchronizer, params);
    SyncInstanceData data = SyncInstanceData.createInstalled(instanceId, structureId,
      moduleKey, ownerKey, paramsString, false);
    try {
      // create returns the stored record, which carries the assigned ID used by the audit entry
      // and the returned instance.
      data = mySyncInstanceIO.create(data);
    } finally {
      // invalidate the list of sync instances for the structure even if creation failed
      mySyncInstancesByStructureCache.invalidate(structureId);
    }
    log.info("Installed sync instance {}", data);

    DataBasedSyncInstance syncInstance = new DataBasedSyncInstance(data, synchronizer, params);
    mySyncAuditLog.recordActions(
      syncInstance,
      describeAction("install", params),
      null);

    return syncInstance;
  }

  /**
   * Stores the module key and raw parameter string as given, without resolving the synchronizer or
   * parsing the parameters, so the module need not be registered. The owner key must still name an
   * existing user.
   */
  @Override
  public long installSynchronizerOffline(@NotNull String moduleKey, @Nullable String parameters,
    @NotNull Long structureId, @Nullable String ownerKey, boolean autosyncEnabled)
    throws StructureSynchronizerException
  {
    if (structureId == null || structureId <= 0)
      throw new StructureSynchronizerException("invalid structure ID " + structureId);
    if (ownerKey == null || myUserManager.getUserByKey(ownerKey) == null)
      throw new StructureSynchronizerException("null or nonexistent user '" + ownerKey + "'");

    check();

    SyncInstanceData data = SyncInstanceData.createInstalled(0, structureId, moduleKey, ownerKey, parameters,
      autosyncEnabled);
    try {
      data = mySyncInstanceIO.create(data);
    } finally {
      // invalidate the affected caches even if creation failed
      mySyncInstancesByStructureCache.invalidate(structureId);
      if (autosyncEnabled) {
        myEnabledSyncInstancesCache.invalidate("*");
      }
    }
    log.info("Installed sync instance by module key {}", data);

    MapObject desc = describeAction("installOffline", parameters, Maps.immutableEntry("autosyncEnabled", autosyncEnabled));
    mySyncAuditLog.recordActions(data.instanceId, moduleKey, structureId, desc, null);

    return data.instanceId;
  }

  @Override
  public void uninstallSynchronizer(@Nullable final Long instanceId) {
    if (instanceId == null) return;
    check();

    // If delete returns null or throws, the structure of the removed row is unknown. The finally
    // block then clears every per-structure entry and the enabled set rather than a single key.
    // The audit entry is written only when a row was actually deleted.
    SyncInstanceData deleted = null;
    try {
      deleted = mySyncInstanceIO.delete(instanceId);
    } finally {
      mySyncInstanceCache.invalidate(instanceId);
      if (deleted != null) {
        mySyncInstancesByStructureCache.invalidate(deleted.structureId);
        if (deleted.autosyncEnabled) {
          myEnabledSyncInstancesCache.invalidate("*");
        }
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
    // ID 0, an empty module key and structure 0 in the audit entry stand for every instance.
    mySyncAuditLog.recordActions(0, "", 0, describeAction("uninstallAll"), null);
  }

  @Override
  public void uninstallSynchronizersForStructure(@Nullable final Long structureId) {
    if (structureId == null) return;
    check();
    try {
      mySyncInstanceIO.deleteForStructure(structureId);
    } finally {
      // The whole instance cache is dropped because the IDs of the deleted instances are not known
      // here.
      mySyncInstanceCache.invalidateAll();
      mySyncInstancesByStructureCache.invalidate(structureId);
      myEnabledSyncInstancesCache.invalidateAll();
    }
    log.info("Uninstalled all sync instances for structure #" + structureId);
    mySyncAuditLog.recordActions(0, "", structureId, describeAction("uninstallAllForStructure"), null);
  }

  /**
   * Answers from the enabled set loaded from the database, not from the cached instance's data. A
   * failure to load that set is logged and reported as false.
   */
  @Override
  public boolean isAutosyncEnabled(@Nullable final Long instanceId) {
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
   * Requires the synchronizer to be registered, available and autosync-capable both for enabling
   * and for disabling. Enabling also notifies the events manager through recordAutosyncEnabled.
   * Both caches are invalidated even if the update fails.
   */
  @Override
  public void setAutosyncEnabled(@Nullable final Long instanceId, boolean enabled) throws StructureSynchronizerException {
    if (instanceId == null) return;
    check();

    final DataBasedSyncInstance instance = getSyncInstance(instanceId);
    if (instance == null) {
      throw new StructureSynchronizerException("no sync instance #" + instanceId);
    }
    String moduleKey = instance.getSynchronizerModuleKey();
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null) {
      throw new StructureSynchronizerException("synchronizer module " + moduleKey + " is not enabled");
    }
    if (!synchronizer.isAvailable()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    }
    if (!synchronizer.isAutosyncSupported()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " does not support autosync");
    }

    try {
      mySyncInstanceIO.updateEnabled(instanceId, enabled);
      if (enabled) {
        mySyncEventsManager.recordAutosyncEnabled(instanceId);
      }
    } finally {
      mySyncInstanceCache.invalidate(instanceId);
      myEnabledSyncInstancesCache.invalidate("*");
    }
    log.info("{} autosync for sync instance #{}", enabled ? "Enabled" : "Disabled", instanceId);
    mySyncAuditLog.recordActions(
      instance,
      describeAction("setAutosyncEnabled",
        instance.getParameters(),
        Maps.immutableEntry("enabled", enabled)
      ),
      null);
  }

  /**
   * Queues a resync request with the events manager instead of running it. The next job run drains
   * the request and executes it as the owner. With andEnable, the enabled flag is also stored, and
   * only that case writes an audit entry.
   */
  @Override
  public void resync(@Nullable final Long instanceId, boolean andEnable, @Nullable final Long processId)
    throws StructureSynchronizerException
  {
    if (instanceId == null) {
      throw new StructureSynchronizerException("instanceId == null");
    }
    check();

    final DataBasedSyncInstance instance = requireSyncInstance(instanceId);
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null || !synchronizer.isAvailable()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not available");
    }
    if (andEnable && !synchronizer.isAutosyncSupported())
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " does not support autosync");

    String ownerKey = instance.getUserKey();
    ApplicationUser user = myUserManager.getUserByKey(ownerKey);
    if (user == null) {
      throw new StructureSynchronizerException("user [userKey=" + ownerKey + "] could not be found, "
        + "cannot resync instance #" + instanceId);
    }

    SyncInstanceData instanceData = instance.getData();
    // The request copies the stored instance data and attaches processId, which runSync0 uses to
    // report RUNNING and FINISHED to the process feedback.
    SyncInstanceData resyncData = SyncInstanceData.createResync(instanceData.instanceId, instanceData.structureId,
      instanceData.moduleKey, instanceData.ownerKey, instanceData.parameters, processId);
    mySyncEventsManager.recordResyncRequest(resyncData);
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
      mySyncAuditLog.recordActions(
        instance,
        describeAction("enableAfterResync", instance.getParameters()),
        null);
    }
  }

  /**
   * Queues a resync for an instance that is never stored. Its instance ID 0 makes runSync skip
   * markSeenEvents and keeps RunningSyncInstanceSetter from setting an ID.
   */
  @Override
  public void resyncOnce(@NotNull final StructureSynchronizer synchronizer, @Nullable Object params,
    @NotNull Long structureId, @Nullable final ApplicationUser user, @Nullable final Long processId)
    throws StructureSynchronizerException
  {
    if (structureId == null || structureId <= 0)
      throw new StructureSynchronizerException("invalid structure ID " + structureId);
    if (user == null)
      throw new StructureSynchronizerException("null user");
    if (!synchronizer.isAvailable())
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");

    check();

    String moduleKey = synchronizer.getDescriptor().getCompleteKey();
    checkSynchronizerModuleAvailable(moduleKey, synchronizer);
    String ownerKey = user.getKey();
    String paramsString = storeParams(synchronizer, params);
    SyncInstanceData data = SyncInstanceData.createResync(0, structureId, moduleKey, ownerKey, paramsString, processId);
    mySyncEventsManager.recordResyncRequest(data);
    log.info("Scheduled one-time resync {} to run under {}", moduleKey, ownerKey);
  }

  /**
   * Only disabled instances can be edited. A null params or user keeps the stored value; when both
   * are null, nothing is written, but a rebuilt instance is still returned and audited. Params are
   * restored from the stored string, so the result reflects what was persisted.
   */
  @NotNull
  @Override
  public SyncInstance updateSynchronizer(@Nullable Long instanceId, @Nullable Object params, @Nullable ApplicationUser user)
    throws StructureSynchronizerException
  {
    if (instanceId == null) {
      throw new StructureSynchronizerException("instanceId == null");
    }

    check();
    DataBasedSyncInstance instance = requireSyncInstance(instanceId);
    SyncInstanceData data = instance.getData();
    if (data.autosyncEnabled) {
      throw new StructureSynchronizerException("sync instance #" + instanceId + " must be disabled to edit");
    }
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null) {
      throw new StructureSynchronizerException("cannot update sync instance #" + instanceId + ": " + data.moduleKey
        + " is not available");
    }

    if (params != null || user != null) {
      String userKey = user == null ? null : user.getKey();
      String paramsString = params == null ? null : storeParams(synchronizer, params);
      try {
        data = mySyncInstanceIO.updateOwnerAndParams(instanceId, userKey, paramsString);
      } finally {
        mySyncInstanceCache.invalidate(instanceId);
      }
      if (log.isInfoEnabled()) {
        log.info("Updated sync instance #" + instanceId + " " + userKey + " " + paramsString);
      }
    }

    DataBasedSyncInstance newInstance = new DataBasedSyncInstance(data, synchronizer, restoreParams(synchronizer, data));
    mySyncAuditLog.recordActions(
      newInstance,
      describeAction("edit",
        newInstance.getParameters(),
        Maps.immutableEntry("changedOwner", user != null),
        Maps.immutableEntry("changedParameters", params != null),
        Maps.immutableEntry("ownerKey", newInstance.getUserKey())),
      null);

    return newInstance;
  }

  /**
   * Throws with the synchronizer's label and class name when its module key is not registered, so
   * the message names the synchronizer even though lookup is by key.
   */
  private void checkSynchronizerModuleAvailable(String moduleKey, @NotNull StructureSynchronizer synchronizer)
    throws StructureSynchronizerException
  {
    if (myExtensionService.getStructureSynchronizers().getSynchronizer(moduleKey) == null) {
      String label = synchronizer.getDescriptor().getLabel();
      String className = synchronizer.getClass().getName();
      throw new StructureSynchronizerException(label + " (" + className + ") is not registered");
    }
  }

  @Override
  public void clearCaches() {
    mySyncInstanceCache.invalidateAll();
    mySyncInstancesByStructureCache.invalidateAll();
    myEnabledSyncInstancesCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // sync instance caching is user-independent
  }

  public List<SyncInstanceData> loadAllDefinitions() {
    check();
    return mySyncInstanceIO.getAll();
  }

  /**
   * nn guards against a missing logged-in user key, such as in job threads without a user.
   */
  private static MapObject describeAction(String action) {
    return new MapObject(ImmutableMap.<String, Object>of(
      "action", action,
      "loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey())));
  }

  /**
   * Aux entries go between "action" and "loggedInUserKey". ImmutableMap.Builder keeps insertion
   * order and fails at build on a repeated key, so aux keys must differ from "action",
   * "loggedInUserKey" and "parameters". A null syncParams is stored as an empty map.
   */
  @SafeVarargs
  private static MapObject describeAction(String action, Object syncParams, Map.Entry<String, ?> ... auxEntries) {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.put("action", action);
    for (Map.Entry<String, ?> auxEntry : auxEntries) {
      builder.put(auxEntry);
    }
    builder.put("loggedInUserKey", StructureUtil.nn(StructureAuth.getUserKey()));
    builder.put("parameters", StructureUtil.nnv(syncParams, Collections.emptyMap()));
    return new MapObject(builder.build());
  }

  /**
   * Its mutable state is touched only while myJobLock is held, or by shutdown after it acquires
   * the lock. The annotation records that it has no other guard.
   */
  @NotThreadSafe
  private class SynchronizationJob extends SystemStructureJob {
    /**
     * Minimum gap in nanoseconds between two "reindex in progress" warnings, so a long reindex
     * logs once a minute rather than every autosync interval.
     */
    private final long LOG_THROTTLE_INTERVAL = TimeUnit.MINUTES.toNanos(1);

    /**
     * Enabled instance IDs that passed startInstances or reresolve. It is recomputed at the start
     * of every run and is the source of the instances runSyncs processes.
     */
    private LongSortedSet myStartedSyncIds = LongSet.EMPTY;
    private final SynchronizersOrdering mySynchronizersOrdering = new SynchronizersOrdering();
    private final IncrementalSyncRunner myIncrementalSyncRunner = new IncrementalSyncRunner();
    private final ResyncRunner myResyncRunner = new ResyncRunner();
    private final ReentrantLock myJobLock = new ReentrantLock();
    private final Condition myJobFinished = myJobLock.newCondition();
    private int myRunCount; // guarded by myJobLock
    private long myLastTimeSkipLogged = 0;

    /**
     * The cheap checks (work node, reindex lock, database lock) run before the job lock is taken.
     * tryLock makes an overlapping scheduled run return instead of queueing. Waiters are signalled
     * in finally even when the run throws, and signalAll must happen while the lock is still held.
     */
    @Override
    public void doJob() {
      check();

      if (!myNodeDoesSynchronization) {
        return; // another node does the synchronization work
      }

      if (!myReindexLocker.isIndexUseProbablyPossible()) {
        // log but not too frequently
        long now = System.nanoTime();
        // A value of 0 means nothing has been logged yet, so the first skipped run always warns.
        if (myLastTimeSkipLogged == 0 || now - myLastTimeSkipLogged > LOG_THROTTLE_INTERVAL) {
          myLastTimeSkipLogged = now;
          log.warn("Structure cannot lock JIRA against full reindex - is full reindex in progress? Synchronization is skipped this time.");
        }
        return;
      }

      if (myActiveObjects.isLocked())
        return; // don't wait for AO lock needlessly

      if (!myJobLock.tryLock()) {
        return; // another run is in progress
      }
      try {
        doJobLocked();
      } catch (StructureStoppedException ex) {
        log.info("Structure data isn't accessible", ex);
        return;
      } finally {
        try {
          myJobFinished.signalAll();
        } finally {
          myJobLock.unlock();
        }
      }
    }

    /**
     * If a run is in progress, lock() blocks until it ends, so await then waits for the following
     * run. await releases the lock, which lets that run acquire it and signal.
     */
    boolean waitUntilNextRunFinishes(long time, TimeUnit unit) throws InterruptedException {
      myJobLock.lock();
      try {
        return myJobFinished.await(time, unit);
      } finally {
        myJobLock.unlock();
      }
    }

    private void doJobLocked() {
      check();

      // The flag is re-checked under the lock because cluster ownership may have moved since doJob
      // read myNodeDoesSynchronization.
      if (myWorkNodeFlag != null && !myWorkNodeFlag.isMarkedAsAnExclusiveWorkNode()) {
        log.warn("Sync job should be performed by somebody else: it seems like we're not the work node anymore!");
        return;
      }

      // Exceptions, LinkageError and AssertionError are only logged, so the schedule keeps
      // running. Other Errors are held and rethrown after afterSyncJob, so the seen-event buffers
      // are committed and cycles handled even then.
      Error error = null;
      try {
        myRunCount++;
        log.debug("Synchronization job run #{} started", myRunCount);

        manageEnabledSyncInstances();
        runSyncs();
      } catch (StructureStoppedException stopped) {
        log.info("Sync job run aborted: " + AOBasedSyncManager.this + " has been stopped");
      } catch (Exception | LinkageError | AssertionError failure) {
        log.warn("A synchronization job run has failed", failure);
      } catch (Error e) {
        error = e;
      } finally {
        try {
          myIncrementalSyncRunner.afterSyncJob();
          log.debug("Synchronization job run #{} finished", myRunCount);
        } finally {
          if (error != null) {
            throw error;
          }
        }
      }
    }

    /**
     * Try to shutdown the job. If there's a job running, wait for it for {@code timeMillis}. If we acquired lock,
     * cleanup everything after the job.
     * @return true if the job shut down, false if timeout has expired
     */
    public boolean shutdown(long timeMillis) throws InterruptedException {
      boolean locked = myJobLock.tryLock();
      if (!locked) {
        log.warn("waiting for synchronizers to finish");
        locked = myJobLock.tryLock(timeMillis, TimeUnit.MILLISECONDS);
      }
      if (locked) {
        cleanup();
        myJobLock.unlock();
        return true;
      }
      return false;
    }

    private void cleanup() {
      myStartedSyncIds = LongSet.EMPTY;
      myIncrementalSyncRunner.cleanup();
    }

    /**
     * Example: enabled {1,2,3} with started {2,4} sends {1,3} to startInstances and {2} to
     * reresolve. ID 4 drops out because it is no longer enabled. If the enabled set cannot load,
     * the started set is emptied and this run syncs no instances incrementally.
     */
    private void manageEnabledSyncInstances() {
      LongSortedSet enabledSyncs;
      try {
        enabledSyncs = myEnabledSyncInstancesCache.get("*");
      } catch (Cache.LoadException e) {
        log.warn("Cannot load set of sync instances that perform incremental synchronization. " +
          "Incremental synchronization is stopped.", e.getCause());
        myStartedSyncIds = LongSet.EMPTY;
        return;
      }
      LongArray started = startInstances(LongIterators.minusIterator(enabledSyncs, myStartedSyncIds));
      LongArray reresolved = reresolve(LongIterators.intersectionIterator(enabledSyncs, myStartedSyncIds));
      myStartedSyncIds = Util.union(started, reresolved);
    }

    /**
     * For those sync IDs that are already started, returns the IDs whose synchronizer modules are still available.
     * Cached instances with unavailable synchronizers are invalidated, and those synchronizers are logged.
     */
    private LongArray reresolve(LongIterator instanceIds) {
      final LongArray reresolved = new LongArray();
      final ExtensionService.StructureSynchronizers structureSynchronizers = myExtensionService.getStructureSynchronizers();
      Set<String> unavailableSynchronizers = new HashSet<>();
      for (LongIterator instanceIdIt : instanceIds) {
        long instanceId = instanceIdIt.value();
        SyncInstance instance = getSyncInstance(instanceId);
        if (instance == null) continue;
        if (structureSynchronizers.getSynchronizer(instance.getSynchronizerModuleKey()) == null) {
          unavailableSynchronizers.add(instance.getSynchronizerModuleKey());
          mySyncInstanceCache.invalidate(instanceId);
          continue;
        }
        reresolved.add(instanceId);
      }
      if (!unavailableSynchronizers.isEmpty()) {
        log.warn(AOBasedSyncManager.this + " detected unavailable synchronizers: " + unavailableSynchronizers);
      }
      return reresolved;
    }

    /**
     * Events and resync requests are drained into the incremental runner's lists and into two
     * request collections. removing an instance's request from the map keeps it from running
     * twice. A queued resync replaces that instance's incremental sync, and a sync that asks for
     * fallback is followed by a resync.
     */
    private void runSyncs() {
      List<DataBasedSyncInstance> syncs = getEnabledSyncInstances();
      LongObjHppcOpenHashMap<SyncInstanceData> instanceResyncRequests = new LongObjHppcOpenHashMap<>();
      List<SyncInstanceData> oneTimeResyncRequests = new ArrayList<>();
      mySyncEventsManager.drainEvents(instanceResyncRequests, oneTimeResyncRequests,
        myIncrementalSyncRunner.curJiraEvents, myIncrementalSyncRunner.curStructureEvents,
        myIncrementalSyncRunner.curEnabledAutosyncs);
      for (DataBasedSyncInstance sync : syncs) {
        PerformanceObserver.Entry entry = myPerformanceObserver.onStartSync(sync.getData());
        long syncId = sync.getInstanceId();
        SyncInstanceData instanceResyncRequest = instanceResyncRequests.remove(syncId);
        if (instanceResyncRequest != null) {
          runResync(instanceResyncRequest);
        } else {
          if (myPresyncEventPullEnabled)
            // Pull events again in case more were received while previous synchronizers were running
            mySyncEventsManager.drainEvents(instanceResyncRequests, oneTimeResyncRequests,
              myIncrementalSyncRunner.curJiraEvents, myIncrementalSyncRunner.curStructureEvents,
              myIncrementalSyncRunner.curEnabledAutosyncs);

          boolean resyncRequired = runIncrementalSync(sync);
          if (resyncRequired) {
            runResync(sync.getData());
          }
        }
        entry.resolve();
      }
      // remaining resync requests: instances that were not run incrementally in this run, and one-time resyncs
      Iterator<SyncInstanceData> resyncs = Iterators.concat(instanceResyncRequests.valuesIterator(), oneTimeResyncRequests.iterator());
      while (resyncs.hasNext()) {
        SyncInstanceData resync = resyncs.next();
        PerformanceObserver.Entry entry = myPerformanceObserver.onStartSync(resync);
        runResync(resync);
        entry.resolve();
      }
    }

    /**
     * Re-checks each instance's own autosync flag and synchronizer, because the cached instance
     * may differ from the enabled set read at the start of the run. The sort decides the order in
     * which instances see the shared event lists.
     */
    private List<DataBasedSyncInstance> getEnabledSyncInstances() {
      List<DataBasedSyncInstance> syncs = new ArrayList<>(myStartedSyncIds.size());
      for (LongIterator syncId : myStartedSyncIds) {
        DataBasedSyncInstance instance = getSyncInstance(syncId.value());
        if (instance != null && instance.getSynchronizer() != null && instance.getSynchronizer().isAutosyncSupported()
          && instance.getData().autosyncEnabled)
          syncs.add(instance);
      }
      mySynchronizersOrdering.sortPendingSynchronizers(syncs);
      return syncs;
    }

    /**
     * resyncRequired is set by IncrementalSyncRunner.getSyncData while it counts events. The flag
     * is read after runSync returns.
     */
    private boolean runIncrementalSync(DataBasedSyncInstance sync) {
      myIncrementalSyncRunner.runSync(sync);
      return myIncrementalSyncRunner.resyncRequired;
    }

    /**
     * The stub carries only data. ResyncRunner.prepareAndValidate resolves the synchronizer and
     * params from the module key at run time, so one-time requests and stored instances go through
     * the same path.
     */
    private void runResync(SyncInstanceData data) {
      myResyncRunner.runSync(new DataBasedSyncInstance(data, null, null));
    }

    /**
     * Runs one sync in this order: prepareAndValidate, owner lookup, sudo as owner, forest source,
     * getSyncData, seen-event marking for stored instances, then runSync0, which calls runSync1. A
     * null result at any of these steps ends the sync quietly, after its own logging.
     */
    private abstract class SyncRunner {
      /** null value means "don't run this sync, return immediately" */
      @Nullable
      protected abstract DataBasedSyncInstance prepareAndValidate(DataBasedSyncInstance syncStub);

      protected abstract boolean isAutosync();

      /** null value means "don't run this sync, return immediately" */
      @Nullable
      protected abstract IncrementalSyncData getSyncData(DataBasedSyncInstance sync, ForestSource forestSource,
        SyncLogger slog);

      protected abstract int getLatestHistoryVersion(long structureId);

      protected abstract void runSync1(StructureSynchronizer synchronizer, DataBasedSyncInstance syncInstance,
          IncrementalSyncData curSyncData, UpdatableForestSource forestSource)
        throws StructureException;

      /**
       * The sync runs under sudo as the instance owner, and the forest source is secured with that
       * owner's key, so permissions are the owner's rather than the job thread's. A missing owner
       * skips the sync with a warning.
       */
      public void runSync(final DataBasedSyncInstance unpreparedSync) {
        check();
        final DataBasedSyncInstance sync = prepareAndValidate(unpreparedSync);
        if (sync == null) return;
        final SyncLogger slog = new SyncLogger(log, sync, myStructureManager, myRowManager, isAutosync());
        slog.setPrefix(slog.defaultPrefix());

        final ApplicationUser user = myUserManager.getUserByKey(sync.getUserKey());
        if (user == null) {
          slog.warn("cannot run: user '" + sync.getUserKey() + "' is not found");
          return;
        }
        StructureAuth.sudo(user, false, new SimpleCallable<Void>() {
          @Override
          public Void call() {
            long instanceId = sync.getInstanceId();
            final long structureId = sync.getStructureId();

            final UpdatableForestSource forestSource = getForestSource(structureId, slog);
            if (forestSource == null) {
              // logged in getForestSource
              return null;
            }
            final IncrementalSyncData syncData = getSyncData(sync, forestSource, slog);
            if (syncData == null) {
              // logged in getSyncData
              return null;
            }
            if (instanceId != 0) { // an installed sync instance, not a one-time resync
              int latestForestVersion = getLatestHistoryVersion(structureId);
              // putIfAbsent keeps any marker already stored for this instance earlier in the run,
              // such as the history version written by getDcStructureEvents. The incremental
              // runner's 0 from getLatestHistoryVersion therefore does not replace that version.
              myIncrementalSyncRunner.markSeenEvents(instanceId, latestForestVersion);
            }

            runSync0(sync, syncData, forestSource, slog);
            return null;
          }
        });
      }

      /**
       * The three resources are nested, so the thread-local logger, the thread name and the
       * running instance ID are reset even when the synchronizer throws. Their close runs before
       * the catch blocks. A root cause of StructureStoppedException is logged only at debug. Every
       * failure is recorded in the audit log, and the feedback ends as FINISHED either way.
       */
      private void runSync0(@NotNull DataBasedSyncInstance syncInstance, IncrementalSyncData syncData,
          UpdatableForestSource forestSource, SyncLogger slog)
      {
        assert Util.equals(StructureAuth.getUserKey(), syncInstance.getUserKey());
        assert syncInstance.getSynchronizer() != null : syncInstance;
        StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
        slog.info("started");
        ProcessFeedback feedback = myProcessManager.getFeedback(syncInstance.getData().processId);
        if (feedback != null) {
          feedback.setStatus(ProcessStatus.RUNNING);
        }
        boolean success = false;
        final long startTime = System.nanoTime();
        final String syncPrefix = slog.getPrefix();
        // While the synchronizer runs, its log lines go to a logger named after its class and
        // carry no prefix. The prefix is moved into the thread name instead, and both are restored
        // in finally.
        slog.setPrefix("");
        slog.setLogger(LoggerFactory.getLogger(synchronizer.getClass()));
        try (SyncLoggerSetter sls = new SyncLoggerSetter()) {
          try (ThreadNameAppender tna = new ThreadNameAppender()) {
            try (RunningSyncInstanceSetter rsis = new RunningSyncInstanceSetter()) {
              sls.set(slog);
              tna.append(syncPrefix);
              rsis.set(syncInstance.getInstanceId());
              runSync1(synchronizer, syncInstance, syncData, forestSource);
              success = true;
            }
          }
        } catch (StructureException e) {
          String specificMsg = slog.warnStructureException(e);
          recordFailure(syncInstance, syncData, specificMsg, e);
        } catch (Exception | LinkageError e) {
          Throwable cause = CommonUtil.getRootCause(e);
          if (cause instanceof StructureStoppedException) {
            slog.debugException(e);
          } else {
            slog.warnException(e, "threw exception");
          }
          recordFailure(syncInstance, syncData, null, e);
        } finally {
          slog.setPrefix(syncPrefix);
          slog.setLogger(log);
          infoFinished(slog, startTime, success);
          if (feedback != null) {
            feedback.setStatus(ProcessStatus.FINISHED);
          }
        }
      }

      /**
       * @param slog the logger
       * @return the updatable forest source of the structure, or null (logged) if it cannot be obtained
       */
      @Nullable
      private UpdatableForestSource getForestSource(long structureId, SyncLogger slog) {
        try {
          ForestSource fs = myForestService.getForestSource(ForestSpec.skeleton(structureId).secure(StructureAuth.getUserKey()));
          if (fs instanceof UpdatableForestSource) {
            return (UpdatableForestSource) fs;
          } else {
            slog.error("Unknown forest source", fs);
            return null;
          }
        } catch (StructureException e) {
          if (e.getError() == StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
            slog.warnStructureException(e);
          } else {
            slog.warnExceptionIfDebug(e, "could not run");
          }
          return null;
        }
      }

      /**
       * When a specific reason message exists, the exception is left out of the failure
       * description. Sync data is attached only for autosync runs, because a resync's data is the
       * empty placeholder.
       */
      private void recordFailure(SyncInstance instance, IncrementalSyncData syncData, String reason, Throwable e) {
        Map<String, Object> failureDesc = SyncAuditLogHelper.getFailureDescription(reason, reason != null ? null : e);
        MapObject desc = SyncAuditLogHelper.createAuditLogEntryDescription(instance, isAutosync() ? syncData : null,
          failureDesc);
        mySyncAuditLog.recordActions(instance, desc, null);
      }

      /**
       * Integer division turns nanoseconds into milliseconds; for example, 2,700,000 ns is logged
       * as 2ms. Exceptions from logging are swallowed so they cannot replace the sync's own
       * outcome.
       */
      private void infoFinished(SyncLogger slog, long startNanoTime, boolean success) {
        try {
          if (log.isInfoEnabled()) {
            long finishNanoTime = System.nanoTime();
            long ms = (finishNanoTime - startNanoTime) / 1000000;
            slog.info("finished", success ? "normally" : "with errors", "in", ms + "ms");
          }
        } catch (Exception ignore) {}
      }

      /**
       * Publishes the sync logger through SyncLogger.set for the duration of runSync1, so code
       * running inside the synchronizer can reach it. close clears it.
       */
      private class SyncLoggerSetter implements AutoCloseable {
        public void set(SyncLogger slog) {
          SyncLogger.set(slog);
        }

        @Override
        public void close() throws Exception {
          SyncLogger.set(null);
        }
      }

      /**
       * Captures the thread name at construction and appends " : " plus the sync prefix. close
       * restores the exact captured name, which matters because job threads are reused.
       */
      private class ThreadNameAppender implements AutoCloseable {
        private final String myThreadName = Thread.currentThread().getName();
        public void append(String suffix) {
          Thread.currentThread().setName(myThreadName + " : " + suffix);
        }
        @Override
        public void close() throws Exception {
          Thread.currentThread().setName(myThreadName);
        }
      }

      /**
       * Only positive IDs are published, so a one-time resync with ID 0 leaves
       * RunningSyncInstanceId unset. close clears it in every case.
       */
      private class RunningSyncInstanceSetter implements AutoCloseable {
        public void set(long instanceId) {
          if (instanceId > 0) {
            RunningSyncInstanceId.set(instanceId);
          }
        }

        @Override
        public void close() throws Exception {
          RunningSyncInstanceId.set(null);
        }
      }
    }

    private class IncrementalSyncRunner extends SyncRunner {
      /**
       * The cur* collections are filled by drainEvents during a run and cleared afterwards. The
       * last* maps hold each instance's markers from the previous run. The *Buf maps collect this
       * run's markers and replace the last* maps in prepareEvents.
       */
      final SyncEventList<SyncEvent.Jira> curJiraEvents = new SyncEventList<>();
      final SyncEventList<SyncEvent.Structure> curStructureEvents = new SyncEventList<>();
      final LongIntHppcOpenHashMap curEnabledAutosyncs = new LongIntHppcOpenHashMap();
      /**
       * Last event node each instance has seen. The events after that node's successor link are
       * the ones it has not processed.
       */
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>> lastJiraEvents = new LongObjHppcOpenHashMap<>();
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>> lastStructureEvents = new LongObjHppcOpenHashMap<>();
      /**
       * Last structure history version each instance processed, keyed by instance ID.
       * getLastHistoryVersion reads it first.
       */
      LongIntOpenHashMap lastHistoryVersions = new LongIntOpenHashMap();
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Jira>> lastJiraEventsBuf = new LongObjHppcOpenHashMap<>();
      LongObjHppcOpenHashMap<SyncEventNode<SyncEvent.Structure>> lastStructureEventsBuf = new LongObjHppcOpenHashMap<>();
      LongIntOpenHashMap lastHistoryVersionsBuf = new LongIntOpenHashMap();
      /**
       * Set to true by getStructureEvents or getJiraEvents when the event count exceeds its limit.
       * It is reset at the start of each getSyncData call.
       */
      boolean resyncRequired;

      public void markSeenEvents(long instanceId, int latestHistoryVersion) {
        lastJiraEventsBuf.putIfAbsent(instanceId, curJiraEvents.getLast());
        lastStructureEventsBuf.putIfAbsent(instanceId, curStructureEvents.getLast());
        lastHistoryVersionsBuf.putIfAbsent(instanceId, latestHistoryVersion);
      }

      /**
       * Commits this run's markers first and then acts on the cycles detected during the run. Both
       * steps run from the finally block of doJobLocked.
       */
      public void afterSyncJob() {
        prepareEvents();
        handleDetectedCycles();
      }

      /** Commit buffers for the next run */
      private void prepareEvents() {
        curJiraEvents.clear();
        curStructureEvents.clear();
        curEnabledAutosyncs.clear();

        lastJiraEvents = lastJiraEventsBuf;
        lastStructureEvents = lastStructureEventsBuf;
        lastHistoryVersions = lastHistoryVersionsBuf;

        lastJiraEventsBuf = new LongObjHppcOpenHashMap<>();
        lastStructureEventsBuf = new LongObjHppcOpenHashMap<>();
        lastHistoryVersionsBuf = new LongIntOpenHashMap();
      }

      /**
       * Each detected cycle is a pair of instance IDs. Stopping depends on the guard's setting,
       * and mails depend on outgoing mail being available, so either can happen without the other.
       */
      private void handleDetectedCycles() {
        LongParallelList detectedCycles = mySyncCycleGuard.drainDetectedCycles();
        if (!detectedCycles.isEmpty()) {
          boolean stopEnabled = SyncCycleGuard.isStopEnabled();
          if (stopEnabled) stopCycledSyncs(detectedCycles);
          if (SyncMails.isOutgoingMailAvailable()) sendCycleMails(detectedCycles, stopEnabled);
        }
      }

      /**
       * Both columns of the pairs go into one set, so each instance is disabled once. For example,
       * pairs (5,7) and (7,9) disable {5,7,9}. A failure to disable one instance is logged, and
       * the loop goes on with the rest.
       */
      private void stopCycledSyncs(LongParallelList detectedCycles) {
        LongOpenHashSet syncsToDisable = LongOpenHashSet.createForAdd(detectedCycles.size());
        syncsToDisable.addAll(detectedCycles.createListAccessor(0));
        syncsToDisable.addAll(detectedCycles.createListAccessor(1));
        if (!syncsToDisable.isEmpty()) {
          log.warn("Disabling synchronizer instances because of cycles: " + syncsToDisable.toString());
          myStatisticsManager.addTotalCountAsync("sync.cycle.stopped", syncsToDisable.size());
          for (LongIterator it : syncsToDisable) {
            try {
              setAutosyncEnabled(it.value(), false);
            } catch (StructureSynchronizerException e) {
              log.warn(this + " failed to disable " + it.value(), e);
            }
          }
        }
      }

      /**
       * Mails are sent from a separate system job, so the sync job does not wait on mail delivery.
       * Each pair is read into a two-element array per iteration.
       */
      private void sendCycleMails(final LongParallelList detectedCycles, final boolean stopEnabled) {
        try {
          myJobManager.execute(new SystemStructureJob() {
            @Override
            protected void doJob() throws Exception {
              int maxAutosyncs = SyncCycleGuard.getMaxAutosyncs();
              LongParallelList.Iterator it = detectedCycles.iterator(0);
              long[] syncs = new long[2];
              while (it.hasNext()) {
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
       * Both instances and both structures must load, or no mail is sent for the pair. When the
       * two instances share a structure, it is fetched once.
       */
      private void sendCycleMails(long sync1, long sync2, boolean stopEnabled, int maxAutosyncs) {
        SyncInstance instance1 = getSyncInstance(sync1);
        SyncInstance instance2 = getSyncInstance(sync2);
        if (instance1 == null || instance2 == null)
          return;
        boolean sameStructure = instance1.getStructureId() == instance2.getStructureId();
        Structure structure1 = getStructure(instance1.getStructureId());
        Structure structure2 = sameStructure ? structure1 : getStructure(instance2.getStructureId());
        if (structure1 == null || structure2 == null)
          // logged in getStructure()
          return;
        mySyncCycleMails.sendMails(instance1, instance2, structure1, structure2, stopEnabled, maxAutosyncs);
      }

      /**
       * Reads the structure under sudo with PermissionLevel.NONE so access does not depend on the
       * job thread's user. A failure is logged and turned into null.
       */
      @Nullable
      private Structure getStructure(final long structureId) {
        try {
          return StructureAuth.sudo(new StructureCallable<Structure>() {
            @Override
            public Structure call() throws StructureException {
              return myStructureManager.getStructure(structureId, PermissionLevel.NONE);
            }
          });
        } catch (StructureException e) {
          log.warn("Cannot send synchronizer cycle e-mail", e);
          return null;
        }
      }

      /** Should be called after (not during) the sync job */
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

      /** Returns null if the synchronizer for this instance is not available for autosync */
      @Nullable
      @Override
      protected DataBasedSyncInstance prepareAndValidate(DataBasedSyncInstance syncInstance) {
        StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
        if (synchronizer == null || !synchronizer.isAvailable() || !synchronizer.isAutosyncSupported()) {
          log.warn("cannot run autosync for #{}: synchronizer {} is not available for autosync",
            syncInstance.getInstanceId(), synchronizer);
          return null;
        }
        else return syncInstance;
      }

      @Override
      protected boolean isAutosync() {
        return true;
      }

      /**
       * Events made by this instance itself are excluded, so a sync does not react to its own
       * writes. Structure events are checked before Jira events. null, meaning skip, is returned
       * when either is postponed or over its limit, when there are no events, or when the cycle
       * guard reports a cycle.
       */
      @Nullable
      @Override
      protected IncrementalSyncData getSyncData(DataBasedSyncInstance sync, ForestSource forestSource,
        final SyncLogger slog)
      {
        resyncRequired = false;
        final long id = sync.getInstanceId();
        La<SyncEvent, Boolean> notByThisSync = byThisSync(id).not();
        List<SyncEvent.Structure> structureEvents = getStructureEvents(sync.getStructureId(), forestSource, id, notByThisSync, slog);
        if (structureEvents == null) return null;
        List<SyncEvent.Jira> jiraEvents = getJiraEvents(id, notByThisSync, slog);
        if (jiraEvents == null) return null;
        slog.debug("JIRA events:", jiraEvents.size(), jiraEvents);
        slog.debug("Structure events:", toDebugString(structureEvents, slog));
        if (jiraEvents.isEmpty() && structureEvents.isEmpty()) {
          slog.debug("skipping: no events");
          return null;
        }
        if (mySyncCycleGuard.detectCycle(id, Iterables.concat(structureEvents, jiraEvents))) {
          myStatisticsManager.addTotalCountAsync("sync.cycle.detected");
          return null;
        }
        return new EventBasedIncrementalSyncData(myRowManager, jiraEvents, structureEvents);
      }

      /**
       * Takes events from two sources: the drained in-memory events for this structure, and the
       * per-version history from the events manager. The in-memory list wins when it is non-empty.
       * The size check uses the fixed limit first and the forest-size limit second, as in the
       * field example.
       */
      @Nullable
      private List<SyncEvent.Structure> getStructureEvents(long structureId, ForestSource forestSource, long instanceId,
        La<SyncEvent, Boolean> notByThisSync, SyncLogger slog)
      {
        La<SyncEvent.Structure, Boolean> eventFilter = forStructure(structureId).and(notByThisSync);
        List<SyncEvent.Structure> nonDcEvents =
          getEvents(instanceId, eventFilter, curStructureEvents, lastStructureEvents, lastStructureEventsBuf, slog);
        if (nonDcEvents == null) return null;
        List<SyncEvent.Structure> dcEvents = getDcStructureEvents(instanceId, structureId, notByThisSync, slog);
        if (dcEvents == null) return null;

        List<SyncEvent.Structure> events = nonDcEvents.isEmpty() ? dcEvents : nonDcEvents;
        int nEvents = events.size();
        if (nEvents > myMaxStructureChangesAutosyncFixed) {
          int maxChangesDynamic = myMaxStructureChangesAutosyncCoeff * forestSource.getLatest().getForest().size();
          if (nEvents > maxChangesDynamic) {
            slog.warn("falling back to resync because of", nEvents, ">", maxChangesDynamic, "structure changes");
            myStatisticsManager.addTotalCountAsync("sync.resyncFallback.structure");
            resyncRequired = true;
            return null;
          }
        }
        return events;
      }

      /**
       * Walks the history from the last processed version and stops at a gap. Example: lastVer 10
       * with (prev,version) pairs (10,11), (11,12), (14,15) keeps the first two, logs a gap from
       * v12 to v15, and stores 12. With version 0, the first event is always accepted. When the
       * sync is postponed, lastVer is stored again so the same events are fetched next run.
       */
      @Nullable
      private List<SyncEvent.Structure> getDcStructureEvents(long instanceId, long structureId,
        La<SyncEvent, Boolean> notByThisSync, SyncLogger slog)
      {
        int lastVer = getLastHistoryVersion(instanceId, structureId);
        List<SyncEvent.Structure> allEvents = mySyncEventsManager.getStructureEvents(structureId, lastVer, Integer.MAX_VALUE);
        int curVer = lastVer;
        int maxEventIdx = 0;
        int allEventsSize = allEvents.size();
        for (; maxEventIdx < allEventsSize; maxEventIdx++) {
          HistoryEntry entry = allEvents.get(maxEventIdx).getHistoryEntry();
          int pv = entry.getPrevVersion();
          if (pv > curVer && curVer > 0) {
            break;
          }
          curVer = entry.getVersion();
        }
        if (maxEventIdx < allEventsSize) {
          slog.info("history gap: from v" + curVer, "to v" + allEvents.get(maxEventIdx).getHistoryEntry().getVersion());
          allEvents = allEvents.subList(0, maxEventIdx);
        }
        lastHistoryVersionsBuf.put(instanceId, curVer);
        // Reports to the cycle guard when any event in the range was made by this instance, before
        // those events are filtered out.
        if (byThisSync(instanceId).any(allEvents)) {
          mySyncCycleGuard.prevRunWasProductive(instanceId);
        }
        List<SyncEvent.Structure> filteredEvents = notByThisSync.filter(allEvents);
        if (!isGoodTimeToSync(filteredEvents, slog)) {
          lastHistoryVersionsBuf.put(instanceId, lastVer);
          return null;
        }
        return filteredEvents;
      }

      /**
       * HPPC's containsKey followed by lget returns the value found by that same lookup. The
       * lookup order is: the version remembered from the previous run, then the version drained
       * into curEnabledAutosyncs, then the structure's latest version, so a new instance starts
       * with no backlog.
       */
      private int getLastHistoryVersion(long instanceId, long structureId) {
        int lastVer;
        if (lastHistoryVersions.containsKey(instanceId)) {
          lastVer = lastHistoryVersions.lget();
        } else if (curEnabledAutosyncs.containsKey(instanceId)) {
          lastVer = curEnabledAutosyncs.lget();
        } else {
          lastVer = mySyncEventsManager.getLatestHistoryVersion(structureId);
        }
        return lastVer;
      }

      @Nullable
      private List<SyncEvent.Jira> getJiraEvents(long instanceId, La<SyncEvent, Boolean> notByThisSync, SyncLogger slog) {
        List<SyncEvent.Jira> jiraEvents = getEvents(instanceId, notByThisSync, curJiraEvents, lastJiraEvents, lastJiraEventsBuf, slog);
        if (jiraEvents == null) return null;
        if (jiraEvents.size() > myMaxJiraChangesAutosync) {
          slog.warn("falling back to resync because of", jiraEvents.size(), ">", myMaxJiraChangesAutosync, "changes in JIRA");
          myStatisticsManager.addTotalCountAsync("sync.resyncFallback.jira");
          resyncRequired = true;
          return null;
        }
        return jiraEvents;
      }

      /**
       * Unseen events start at the successor of the stored node. With no stored node, or no
       * successor, all events drained this run are used. When the sync is postponed, the old
       * marker is put back into the buffer, because the swap in prepareEvents would otherwise drop
       * it and runSync returns before markSeenEvents.
       */
      @Nullable
      private <E extends SyncEvent> List<E> getEvents(long instanceId, La<? super E, Boolean> eventFilter,
        SyncEventList<E> curEvents, LongObjMap<SyncEventNode<E>> lastEvents, WritableLongObjMap<SyncEventNode<E>> lastEventsBuf,
        SyncLogger slog)
      {
        SyncEventList<E> unseenEvents;
        SyncEventNode<E> lastSeen = lastEvents.get(instanceId);
        if (lastSeen == null || lastSeen.next == null) {
          unseenEvents = curEvents;
        } else {
          unseenEvents = new SyncEventList<>(lastSeen.next, null);
        }

        if (byThisSync(instanceId).any(unseenEvents)) {
          mySyncCycleGuard.prevRunWasProductive(instanceId);
        }
        List<E> events = eventFilter.filter(unseenEvents);

        if (!isGoodTimeToSync(events, slog)) {
          lastEventsBuf.put(instanceId, lastSeen);
          return null;
        }
        return events;
      }

      /**
       * The maximum-delay check comes first, so a steady stream of events cannot postpone a sync
       * forever. Example with max 15000 and min 5000: the oldest event 16 s old syncs at once.
       * With the oldest 10 s old and the newest 2 s old, the sync is postponed. With the default
       * minimum of 0, nothing is postponed.
       */
      private boolean isGoodTimeToSync(List<? extends SyncEvent> events, SyncLogger slog) {
        if (events.isEmpty()) return true;
        long now = System.currentTimeMillis();
        long firstEventTime = events.get(0).getTimestamp();
        if (myMaxSyncReactionDelay > 0 && now - firstEventTime >= myMaxSyncReactionDelay) {
          return true;
        }
        long lastEventTime = events.get(events.size() - 1).getTimestamp();
        if (myMinSyncReactionDelay > 0 && now - lastEventTime < myMinSyncReactionDelay) {
          slog.info("postponing: too little time passed since {}", lastEventTime);
          return false;
        }
        return true;
      }

      /**
       * Returns 0 because getDcStructureEvents has already stored the real version in the buffer.
       * markSeenEvents' putIfAbsent keeps that stored version.
       */
      @Override
      protected int getLatestHistoryVersion(long structureId) {
        return 0;
      }

      @Override
      protected void runSync1(StructureSynchronizer synchronizer, DataBasedSyncInstance syncInstance,
          IncrementalSyncData syncData, UpdatableForestSource forestSource) throws StructureException
      {
        synchronizer.sync(syncInstance, syncData, forestSource);
      }

      /**
       * Events with no instance ID, such as changes made by users, never match.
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

      private La<SyncEvent.Structure, Boolean> forStructure(final long structureId) {
        return new La<SyncEvent.Structure, Boolean>() {
          @Override
          public Boolean la(SyncEvent.Structure event) {
            return event.getHistoryEntry().getStructure() == structureId;
          }
        };
      }

      private String toDebugString(List<SyncEvent.Structure> structureEvents, SyncLogger slog) {
        if (!log.isDebugEnabled()) {
          return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(structureEvents.size());
        if (!structureEvents.isEmpty()) {
          sb.append(" v").append(structureEvents.get(0).getHistoryEntry().getVersion());
          sb.append("...v").append(structureEvents.get(structureEvents.size() - 1).getHistoryEntry().getVersion());
        }
        sb.append(" ");
        Iterator<String> eventSep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
        for (SyncEvent.Structure structureEvent : structureEvents) {
          HistoryEntry historyEntry = structureEvent.getHistoryEntry();
          sb.append(eventSep.next()).append("{");
          sb.append(structureEvent.getSyncInstanceId());
          sb.append(" @").append(historyEntry.getUserKey());
          sb.append(" v").append(historyEntry.getVersion());
          sb.append(" [");
          String changeSep = "";
          for (HistoryEntry.Change c: historyEntry.getChanges()) {
            sb.append(changeSep);
            changeSep = " ";
            switch (c.getOperation()) {
            case ADD:
              sb.append("A(");
              slog.appendForest(c.getForest(), sb);
              appendTo(slog, sb, c);
              sb.append(')');
              break;
            case MOVE:
              sb.append("M(");
              slog.appendForest(c.getForest(), sb);
              appendFrom(slog, sb, c);
              sb.append(" =>");
              appendTo(slog, sb, c);
              sb.append(')');
              break;
            case REMOVE:
              sb.append("R(");
              slog.appendForest(c.getForest(), sb);
              appendFrom(slog, sb, c);
              sb.append(')');
              break;
            case COPY:
              sb.append("C(");
              slog.appendForest(c.getForest(), sb);
              appendTo(slog, sb, c);
              sb.append(')');
              break;
            }
          }
          sb.append("]}");
        }
        return sb.toString();
      }

      /**
       * Appends the source location of a change as " u(" path rows ")" followed by " a" and the
       * row the item sat after.
       */
      private void appendFrom(SyncLogger slog, StringBuilder sb, HistoryEntry.Change c) {
        sb.append(" u(");
        slog.appendRows(c.getPathFrom(), sb).append(')');
        sb.append(" a");
        slog.appendRows(c.getAfterFrom(), sb);
      }

      /**
       * Same layout as appendFrom, but for the destination path and destination after-row of ADD,
       * MOVE and COPY changes.
       */
      private void appendTo(SyncLogger slog, StringBuilder sb, HistoryEntry.Change c) {
        sb.append(" u(");
        slog.appendRows(c.getPathTo(), sb).append(')');
        sb.append(" a");
        slog.appendRows(c.getAfterTo(), sb);
      }
    }

    /**
     * Resolves the synchronizer from the module key at run time and does not require autosync
     * support, so one-time resyncs work for any available synchronizer. It reports the latest
     * history version, so markSeenEvents moves a stored instance past the changes the resync
     * already covered.
     */
    private class ResyncRunner extends SyncRunner {
      @Nullable
      @Override
      protected DataBasedSyncInstance prepareAndValidate(DataBasedSyncInstance syncStub) {
        SyncInstanceData data = syncStub.getData();
        ExtensionService.StructureSynchronizers ss = myExtensionService.getStructureSynchronizers();
        String moduleKey = syncStub.getSynchronizerModuleKey();
        StructureSynchronizer synchronizer = ss.getSynchronizer(moduleKey);
        if (synchronizer == null || !synchronizer.isAvailable()) {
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
        return EMPTY_INCREMENTAL_SYNC_DATA;
      }

      @Override
      protected int getLatestHistoryVersion(long structureId) {
        return mySyncEventsManager.getLatestHistoryVersion(structureId);
      }

      @Override
      protected void runSync1(StructureSynchronizer synchronizer, DataBasedSyncInstance syncInstance,
          IncrementalSyncData ignored, UpdatableForestSource forestSource) throws StructureException
      {
        synchronizer.resync(syncInstance, forestSource);
      }
    }
  }

  /**
   * Exceptions thrown here reach callers as the cause of a Cache.LoadException, which
   * requireSyncInstance unwraps. An unregistered module yields an instance with a null
   * synchronizer and null params instead of a failure.
   */
  private class SyncInstanceLoader implements Cache.Loader<Long, DataBasedSyncInstance> {
    @Override
    @NotNull
    public DataBasedSyncInstance load(@NotNull Long instanceId) throws StructureSynchronizerException {
      SyncInstanceData data = mySyncInstanceIO.get(instanceId);
      ExtensionService.StructureSynchronizers synchronizers = myExtensionService.getStructureSynchronizers();
      StructureSynchronizer synchronizer = synchronizers.getSynchronizer(data.moduleKey);
      Object params = restoreParams(synchronizer, data);
      return new DataBasedSyncInstance(data, synchronizer, params);
    }
  }


  private class SyncInstanceByStructureLoader implements Cache.Loader<Long, LongList> {
    /**
     * The query text is built lazily from the entity's table name and selects instance IDs by
     * structure ID.
     */
    private final StrongLazyReference<String> mySql = myActiveObjects.sql("SELECT %s FROM %s WHERE %s = ?",
      "ID", SyncInstanceAO.class, "C_STRUCTURE_ID");

    @Override
    @NotNull
    public LongList load(@NotNull Long id) throws SQLException {
      // IDs are stored as int columns, so the structure ID is converted to int for the query and
      // each row's int ID is widened back to long.
      int structureId = CommonUtil.toInt(id);
      if (id == 0L) {
        log.warn("Invalid structure id " + id);
        return LongList.EMPTY;
      }
      LongArray syncs = new LongArray();
      try (
        Connection connection = myActiveObjects.getConnection();
        PreparedStatement st = myDbProvider.preparedStatement(connection, mySql.get());
        ResultSet rs = myDbProvider.setParametersAndExecuteQuery(st, structureId)
      ) {
        while (rs.next()) {
          syncs.add(Util.toLong(rs.getInt(1)));
        }
      }
      return new LongArray(syncs);
    }
  }

  /**
   * The cache key is ignored; every load reads all rows with the enabled flag set.
   */
  private class EnabledSyncInstancesLoader implements Cache.Loader<String, LongSortedSet> {
    private final StrongLazyReference<String> mySql = myActiveObjects.sql("SELECT %s FROM %s WHERE %s = ?",
      "ID", SyncInstanceAO.class, "C_ENABLED");

    @Override
    @NotNull
    public LongSortedSet load(@NotNull String key) throws SQLException {
      LongArray syncs = new LongArray();
      try (
        Connection connection = myActiveObjects.getConnection();
        PreparedStatement st = myDbProvider.preparedStatement(connection, mySql.get());
        ResultSet rs = myDbProvider.setParametersAndExecuteQuery(st, true)
      ) {
        while (rs.next()) {
          syncs.add(Util.toLong(rs.getInt(1)));
        }
      }
      // setFromSortedUniqueList expects sorted input without duplicates, and the minus and
      // intersection iterators in manageEnabledSyncInstances rely on that order.
      syncs.sortUnique();
      return LongListSet.setFromSortedUniqueList(syncs);
    }
  }

  /**
   * Only records events and does no sync work, so listener callers return quickly. The job
   * consumes the queued events on its next run. Each history entry in a multi-structure change is
   * recorded separately.
   */
  private class SyncEventReportingListener implements IssueListener, StructureListener {
    @Override
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      mySyncEventsManager.recordJiraEvent(event);
    }

    @Override
    public void onStructuresChanged(LongObjMap<HistoryEntry> structureChanges) {
      for (LongObjIterator<HistoryEntry> structureChange : structureChanges) {
        mySyncEventsManager.recordStructureEvent(structureChange.right());
      }
    }
  }
}
