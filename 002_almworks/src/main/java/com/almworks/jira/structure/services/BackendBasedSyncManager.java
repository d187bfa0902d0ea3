/*
 * Manages stored synchronizer definitions for structures, turns them into live sync instances when
 * their plugin modules are available, and runs manual, one-off and automatic (event-driven)
 * synchronization. start0 loads definitions from the backend, builds instances, subscribes to
 * structure changes, attaches the cycle guard and schedules a periodic job that drains pending
 * events. Structure changes and synchronizer-reported changes are buffered per instance in
 * AutoSyncData. applyPendingChanges waits until a buffer is quiet enough, checks for sync cycles,
 * then runs that instance's sync outside the shared lock. All maps and sets are guarded by myLock,
 * while starting and stopping synchronizers is handed to separate system jobs.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.SequentialStructureListener;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.TemporaryJobException;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.StructureSynchronizerModuleDescriptor;
import com.almworks.jira.structure.api.sync.SyncController;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.ext.sync.StructureVerifyingSynchronizer;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.mail.MailService;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * startComponent and stopComponent drive startup and shutdown. Most public methods first reject
 * calls made after stop, then call myStarter.start() before touching the maps.
 */
public class BackendBasedSyncManager extends LifecycleAwareComponent implements StructureSyncManager {
  private static final Logger logger = LoggerFactory.getLogger(BackendBasedSyncManager.class);
  /**
   * Nanoseconds per millisecond. Every *_NANO and reaction-delay value is milliseconds times this,
   * so 1000 ms becomes 1,000,000,000 ns.
   */
  private static final long MILLINANOS = 1000*1000;

  // auto synchronization job runs every this millis
  private static final int AUTOSYNC_INTERVAL = 2000;

  /**
   * Initial delay of the one-shot startup job scheduled in startComponent, computed from the
   * structure.startup.delay system property.
   */
  private static final long STARTUP_DELAY = Util.lv(System.getProperty("structure.startup.delay"), 1000);

  /**
   * Upper bound on how long stop() waits for jobs still running: 10 * 1000 ms, that is 10 seconds,
   * in nanoseconds.
   */
  static final long STOP_JOB_TIMEOUT_NANO = 10 * 1000 * MILLINANOS;
  /**
   * How long the startup rescan keeps retrying for modules that are not up yet: 60 seconds in
   * nanoseconds. After that the rescan job cancels itself even if modules are still missing.
   */
  private static final long RESCAN_ON_START_TIMEOUT_NANO = 60 * 1000 * MILLINANOS;

  /**
   * @link {@link BackendBasedSyncManager#MAX_SYNCHRONIZATION_REACTION_DELAY}
   */
  static final long MIN_SYNCHRONIZATION_REACTION_DELAY = Integer.getInteger("structure.sync.mindelay", 1000) * MILLINANOS;

  /**
   * Delay between the moment when a change appears and when synchronization is performed.
   * <p>
   * Changes are not sent for synchronization immediately. While new changes keep coming, synchronization is postponed.
   * <p>
   * This constant specifies the maximum time interval between the first pending change appears and synchronization is triggered.
   * <p>
   * See also {@link #MIN_SYNCHRONIZATION_REACTION_DELAY}
   */
  static final long MAX_SYNCHRONIZATION_REACTION_DELAY = Integer.getInteger("structure.sync.maxdelay", 15000) * MILLINANOS;
  /**
   * Per-object name used as the prefix of log messages through toString, built from the identity
   * hash of this object.
   */
  private final String myName = "Structure-Sync-" + Integer.toHexString(System.identityHashCode(this));

  // pre-sync event pulling is disabled if the system property is set to "true"
  private final boolean myPresyncEventPullEnabled = !Boolean.getBoolean("structure.sync.presync.event.pull.disabled");

  private final JiraAuthenticationContext myAuthenticationContext;
  private final StructureManager myStructureManager;
  private final StructureBackendManager myBackend;
  private final StructureJobManager myJobManager;
  private final UserManager myUserManager;
  private final PluginAccessor myPluginAccessor;
  private final IssueEventBridge myIssueEventBridge;
  private final MailService myMailService;
  private final StructureStatisticsManager myStatisticsManager;
  private final UserUtil myUserUtil;
  private final VelocityRequestContextFactory myContextFactory;
  private final ReindexLocker myReindexLocker;
  /**
   * Clock used for all delay and timeout arithmetic in this class.
   */
  private final TimeEnv myTimeEnv = new TimeEnv();
  private final SynchronizersOrdering mySynchronizersOrdering;

  /**
   * Guards the synchronizer maps and sets below
   */
  private final Object myLock = new Object();

  /**
   * Stored synchronizer definitions by instance id, loaded in start0 and kept in step with the
   * backend by install, update and uninstall. A definition can exist without a live instance when
   * its module is not enabled or its structure is not accessible.
   */
  private final Map<Long, SynchronizerDefinition> myDefinitions = new LinkedHashMap<Long, SynchronizerDefinition>();

  /**
   * Live instances, one for each definition that reinstallSynchronizers could build. A TreeMap, so
   * iteration is in ascending instance id.
   */
  private final Map<Long, DefinitionBasedSyncInstance> mySyncInstances = new TreeMap<Long, DefinitionBasedSyncInstance>();

  /**
   * Reverse index from structure id to the ids of its instances, used to route structure change
   * events. An entry is removed once its array becomes empty.
   */
  private final Map<Long, LongArray> mySynchronizersByStructure = new HashMap<Long, LongArray>();

  /**
   * Per-instance run lock holding the job that is currently syncing that instance. lockSync sets
   * it and unlockSync clears it; updateSynchronizer refuses to change a locked instance.
   */
  private final Map<Long, StructureJob> mySyncLocks = new HashMap<Long, StructureJob>();

  /**
   * Buffered change events per instance that are waiting for automatic sync. structureChanged and
   * SyncControllerImpl fill them through prepareAutoSyncData, and applyPendingChanges drains them.
   */
  private final Map<Long, AutoSyncData> myAutoSyncData = new HashMap<Long, AutoSyncData>();

  /**
   * Contains synchronizers that have been successfully started (that is, whose {@link StructureSynchronizer#start} has been called)
   */
  private final Set<Long> myStartedInstances = new HashSet<Long>();

  /**
   * Cycle counters and mail timestamps per instance. They throttle cycle notifications and are
   * removed when an instance is disabled because of a cycle.
   */
  private final Map<Long, CycleStats> myCycleStats = new HashMap<Long, CycleStats>();

  /**
   * Hint read without myLock at the start of each autosync tick, so a tick can return without
   * locking when nothing is pending. prepareAutoSyncData sets it whenever events are added, and a
   * tick resets it under myLock when it takes the data.
   */
  private volatile boolean myHasAutoSyncData;

  /**
   * Detects synchronizers that keep triggering each other. It is attached to the event sources in
   * start0 and detached in stop.
   */
  private final SynchronizerCycleGuard myCycleGuard;

  /**
   * Runs start0 through doStart. The startup job and most public entry points call
   * myStarter.start().
   */
  private final Starter myStarter = new Starter("SyncManager") {
    @Override
    protected void doStart() {
      BackendBasedSyncManager.this.start0();
    }
  };
  /**
   * Set once by stop(). After that checkStopped throws, lockJobCount refuses new jobs, and the
   * scheduled start and rescan jobs do nothing.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);

  /**
   * Periodic job that drives automatic synchronization. It is also passed to lockSync as the
   * owning job of every automatic sync run.
   */
  private final SystemStructureJob myAutosyncJob = new SystemStructureJob() {
    @Override
    protected void doJob() throws Exception {
      applyPendingChanges();
    }
  };

  /**
   * Ids of the scheduled autosync and startup-rescan jobs, or 0 when none. waitForJobs cancels
   * both, and the rescan job clears its own id when it finishes.
   */
  private volatile long myAutosyncJobId;
  private volatile long myReinstallOnStartJobId;
  /**
   * Number of jobs currently between lockJob and releaseJob. The array itself is the monitor:
   * waitForJobs waits on it and releaseJobCount notifies it.
   */
  private final int[] myJobCount = {0};

  public BackendBasedSyncManager(StructureBackendManager backend, StructureJobManager jobManager,
      StructureManager structureManager, UserManager userManager, JiraAuthenticationContext authenticationContext,
      PluginAccessor pluginAccessor, PluginEventManager eventManager, IssueEventBridge issueEventBridge,
      MailService mailService, StructureStatisticsManager statisticsManager, UserUtil userUtil,
      VelocityRequestContextFactory contextFactory, IssueIndexManager indexManager)
  {
    super(pluginAccessor, eventManager, "sync-manager");
    myBackend = backend;
    myJobManager = jobManager;
    myStructureManager = structureManager;
    myUserManager = userManager;
    myAuthenticationContext = authenticationContext;
    myPluginAccessor = pluginAccessor;
    myIssueEventBridge = issueEventBridge;
    myMailService = mailService;
    myStatisticsManager = statisticsManager;
    myUserUtil = userUtil;
    myContextFactory = contextFactory;
    // The reindex locker is owned here: startComponent starts it, stopComponent stops it, and
    // lockJob uses it so that syncs are skipped while a full reindex holds the index.
    myReindexLocker = new ReindexLocker(indexManager, eventManager);
    myCycleGuard = new SynchronizerCycleGuard();
    mySynchronizersOrdering = new SynchronizersOrdering();

    if (!myPresyncEventPullEnabled) {
      logger.warn(this + ": pre-sync event pull is disabled by system property");
    }
  }

  @Override
  protected void startComponent() {
    myReindexLocker.start();
    try {
      // Startup is deferred to a one-shot job that calls myStarter.start() after STARTUP_DELAY,
      // unless the manager was stopped in between.
      myJobManager.schedule(STARTUP_DELAY, 0, new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          if (myStopped.get()) {
            return;
          }
          myStarter.start();
        }
      });
    } catch (StructureJobException e) {
      logger.error(this + " failed to auto-start, auto-sync is not running yet!", e);
    }
  }

  @Override
  protected void stopComponent() {
    myReindexLocker.stop();
    stop();
  }

  public String toString() {
    return myName;
  }

  public void stop() {
    // The compare-and-set makes stop run once; a second call, for example stopComponent after an
    // explicit stop, returns at once.
    if (!myStopped.compareAndSet(false, true))
      return;
    logger.info(this + " is stopping");
    // myStopped is already true here, so lockJobCount admits no new job while the following steps
    // run. Synchronizers are stopped and the periodic jobs cancelled before waiting for in-flight
    // jobs, and only then is the cycle guard detached.
    stopAllInstances();
    waitForJobs();
    myCycleGuard.detach(myIssueEventBridge, myStructureManager);
    logger.info(this + " has stopped");
  }

  private void waitForJobs() {
    // The periodic jobs are cancelled first so they stop firing. Only then does this wait up to
    // STOP_JOB_TIMEOUT_NANO for jobs already counted in myJobCount.
    long jobId = myReinstallOnStartJobId;
    if (jobId != 0) {
      myJobManager.cancel(jobId);
      myReinstallOnStartJobId = 0;
    }
    jobId = myAutosyncJobId;
    if (jobId != 0) {
      myJobManager.cancel(jobId);
      myAutosyncJobId = 0;
    }
    synchronized (myJobCount) {
      if (myJobCount[0] > 0) {
        logger.warn(this + " is waiting for synchronizers to finish");
        long until = myTimeEnv.getNanoTime() + STOP_JOB_TIMEOUT_NANO;
        // The deadline is tested as a difference (now - until < 0), which still works if nanoTime
        // values wrap. The loop polls every 250 ms and also wakes early when releaseJobCount
        // notifies; an interrupt restores the flag and ends the wait.
        while (myJobCount[0] > 0 && myTimeEnv.getNanoTime() - until < 0)
          try {
            myJobCount.wait(250);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        if (myJobCount[0] > 0)
          logger.warn(this + " waiting for synchronizers timed out");
      }
    }
  }

  /**
   * stopInstances hands the stop calls to a system job that runs later, outside myLock. Pending
   * auto-sync data is discarded so nothing more runs for these instances.
   */
  private void stopAllInstances() {
    synchronized (myLock) {
      stopInstances(La.fromMap(mySyncInstances, SyncInstance.class).arrayList(myStartedInstances, false));
      myStartedInstances.clear();
      myAutoSyncData.clear();
      myHasAutoSyncData = false;
    }
  }

  /**
   * Rejects calls after stop() by throwing StructureStoppedException.
   */
  private void checkStopped() {
    if (myStopped.get()) {
      throw new StructureStoppedException(this);
    }
  }

  @NotNull
  @Override
  public List<SyncInstance> getInstalledSynchronizersForStructure(Long structureId) {
    checkStopped();
    myStarter.start();
    synchronized (myLock) {
      // An unknown structure yields an empty immutable list. Ids in the index that have no live
      // instance are skipped.
      LongArray array = mySynchronizersByStructure.get(structureId);
      if (array == null)
        return Collections.emptyList();
      ArrayList<SyncInstance> r = new ArrayList<SyncInstance>();
      for (int i = 0; i < array.size(); i++) {
        SyncInstance synchronizer = mySyncInstances.get(array.get(i));
        if (synchronizer != null)
          r.add(synchronizer);
      }
      return r;
    }
  }

  @NotNull
  @Override
  public SyncInstance installSynchronizer(@NotNull StructureSynchronizer synchronizer, @NotNull Long structureId, @Nullable Object params, @Nullable User user)
    throws StructureSynchronizerException
  {
    checkStopped();
    myStarter.start();
    if (synchronizer == null) {
      throw new StructureSynchronizerException("null synchronizer");
    }
    if (!synchronizer.isAvailable()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    }
    if (structureId == null || structureId <= 0) {
      throw new StructureSynchronizerException("invalid structure " + structureId);
    }
    if (user == null) {
      throw new StructureSynchronizerException("null user");
    }
    // The definition stores the module's complete key and the serialized parameters, so
    // reinstallSynchronizers can rebuild the synchronizer from the backend.
    String moduleKey = synchronizer.getDescriptor().getCompleteKey();
    byte[] bytes = storeSyncParams(params, synchronizer);
    // New installs here always start with autosync disabled. reinstallSynchronizers then builds
    // the live instance; if it cannot, for example because the module is not enabled or the
    // structure is not accessible, the definition stays stored but this method still throws.
    long id = installDefinition(structureId, StructureUtil.getUserKey(user), moduleKey, bytes, false);
    reinstallSynchronizers();
    synchronized (myLock) {
      SyncInstance r = mySyncInstances.get(id);
      if (r == null)
        throw new StructureSynchronizerException("synchronizer was successfully installed but was not enabled");
      return r;
    }
  }

  public long installSynchronizerOffline(@NotNull String moduleKey, @Nullable byte[] parameters, @NotNull Long structureId, @Nullable String userName,
      boolean autosyncEnabled) throws StructureSynchronizerException
  {
    checkStopped();
    myStarter.start();
    if (structureId == null || structureId <= 0) {
      throw new StructureSynchronizerException("cannot install synchronizer without structure ID");
    }
    // The user name is resolved to a user key, and an empty key refuses the install.
    String userKey = StructureUtil.getUserKey(myUserManager.getUser(userName));
    if (StringUtils.isEmpty(userKey)) {
      throw new StructureSynchronizerException("null or non-existent userName");
    }
    // Unlike installSynchronizer, this path can enable autosync at once. It returns the id even
    // when reinstallSynchronizers could not create an instance for it.
    long id = installDefinition(structureId, userKey, moduleKey, parameters, autosyncEnabled);
    reinstallSynchronizers();
    return id;
  }

  private long installDefinition(Long structureId, String userKey, String moduleKey, byte[] bytes, boolean autosyncEnabled)
    throws StructureSynchronizerException
  {
    final SynchronizerDefinition definition = new SynchronizerDefinition()
      .setModuleKey(moduleKey)
      .setParameters(bytes)
      .setStructureId(structureId)
      .setUserKey(userKey)
      .setAutosyncEnabled(autosyncEnabled);
    // The backend assigns the instance id, and a null result means nothing was created. The
    // definition goes into myDefinitions only after its id is set, so map keys and definition ids
    // match.
    Long id = myBackend.execute(new StructureBackendOperation<Long>() {
      public Long operation(StructureBackend backend) throws DataAccessException {
        return backend.createSynchronizer(definition);
      }
    });
    if (id == null)
      throw new StructureSynchronizerException("could not install synchronizer");
    definition.setInstanceId(id);
    synchronized (myLock) {
      myDefinitions.put(id, definition);
    }
    return id;
  }

  @Override
  public void uninstallSynchronizer(Long instanceId) {
    checkStopped();
    uninstallSynchronizer0(instanceId, true);
  }

  /**
   * Deletes the stored definition first, under myLock, then removes the instance from every
   * in-memory map. If the backend reports nothing deleted, the in-memory state is left as it is.
   * stopIt is false when this is called after a failed start.
   */
  public void uninstallSynchronizer0(final Long instanceId, boolean stopIt) {
    if (instanceId == null) {
      return;
    }
    myStarter.start();
    synchronized (myLock) {
      boolean deleted = myBackend.execute(new StructureBackendOperation<Boolean>() {
        @Override
        public Boolean operation(StructureBackend backend) throws DataAccessException {
          return backend.deleteSynchronizer(instanceId);
        }
      });
      if (!deleted) {
        logger.warn(this + " cannot uninstall non-existing synchronizer " + instanceId);
        return;
      }
      // A stop is requested only for instances that were started, meaning autosync was on.
      // stopInstance runs the synchronizer's stop in a separate job.
      boolean started = myStartedInstances.remove(instanceId);
      myDefinitions.remove(instanceId);
      SyncInstance instance = mySyncInstances.remove(instanceId);
      if (instance != null) {
        long structureId = instance.getStructureId();
        LongArray array = mySynchronizersByStructure.get(structureId);
        if (array != null && array.remove(instanceId)) {
          if (array.isEmpty()) {
            mySynchronizersByStructure.remove(structureId);
          }
        }
      }
      mySyncLocks.remove(instanceId);
      myAutoSyncData.remove(instanceId);
      if (started && stopIt) {
        stopInstance(instance);
      }
    }
  }

  public void uninstallAllSynchronizers() {
    checkStopped();
    myStarter.start();
    // Clears all in-memory state and queues stops before deleting from the backend. A backend
    // failure is only logged.
    synchronized (myLock) {
      stopInstances(La.fromMap(mySyncInstances, SyncInstance.class).arrayList(myStartedInstances, false));
      myStartedInstances.clear();
      myDefinitions.clear();
      mySyncInstances.clear();
      mySynchronizersByStructure.clear();
      myAutoSyncData.clear();
      myHasAutoSyncData = false;
      try {
        myBackend.execute(new StructureBackendOperation<Object>() {
          @Override
          public Object operation(StructureBackend backend) throws DataAccessException {
            backend.deleteAllSynchronizers();
            return null;
          }
        });
      } catch (DataAccessException e) {
        logger.error(this + ": problem deleting synchronizers", e);
      }
    }
  }

  @Override
  public void uninstallSynchronizersForStructure(Long structureId) {
    checkStopped();
    // Iterates over a freshly built list, so each uninstall does not disturb the loop.
    List<SyncInstance> syncs = getInstalledSynchronizersForStructure(structureId);
    for (SyncInstance sync : syncs) {
      uninstallSynchronizer(sync.getInstanceId());
    }
  }

  @Override
  public boolean isAutosyncEnabled(Long instanceId) {
    checkStopped();
    myStarter.start();
    synchronized (myLock) {
      SynchronizerDefinition definition = myDefinitions.get(instanceId);
      // Unknown ids report false.
      return definition != null && definition.isAutosyncEnabled();
    }
  }

  @Override
  public SyncInstance getInstalledSynchronizer(Long instanceId) {
    checkStopped();
    myStarter.start();
    synchronized (myLock) {
      return mySyncInstances.get(instanceId);
    }
  }

  @Override
  public long resync(@Nullable Long instanceId, @NotNull SyncDirection direction, boolean andEnable) throws StructureSynchronizerException {
    checkStopped();
    myStarter.start();
    DefinitionBasedSyncInstance instance;
    User user;
    synchronized (myLock) {
      // The owner is resolved from the stored user key under myLock. A definition without a user
      // key runs with a null user, while a key that no longer resolves to a user aborts.
      instance = mySyncInstances.get(instanceId);
      if (instance == null) {
        throw new StructureSynchronizerException("synchronizer " + instanceId + " is not found");
      }
      String userKey = instance.getUserKey();
      user = StructureUtil.getUserByKey(userKey);
      if (userKey != null && user == null) {
        throw new StructureSynchronizerException("user [userKey=" + userKey + "] could not be found, cannot run synchronizer");
      }
    }
    try {
      // The resync itself runs later in ResyncJob, and the returned value is the job id from the
      // job manager. andEnable turns autosync on only after a successful resync.
      return myJobManager.enqueue(new ResyncJob(instanceId, user, direction, andEnable));
    } catch (StructureJobException e) {
      throw new StructureSynchronizerException("failed to schedule resync job", e);
    }
  }

  @Override
  public long resyncOnce(@NotNull StructureSynchronizer synchronizer, @Nullable Object params, @NotNull Long structureId, @Nullable User user, @NotNull SyncDirection direction)
    throws StructureSynchronizerException
  {
    checkStopped();
    if (structureId == null || structureId <= 0) {
      throw new StructureSynchronizerException("invalid structure " + structureId);
    }
    if (!synchronizer.isAvailable()) {
      throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not currently available");
    }
    // The one-off instance is neither stored nor registered, has instance id 0, and is never
    // entered in mySyncLocks.
    TemporarySyncInstance instance = new TemporarySyncInstance(synchronizer, params, structureId, StructureUtil.getUserKey(user));
    try {
      return myJobManager.enqueue(new OneTimeSyncJob(instance, user, direction));
    } catch (StructureJobException e) {
      throw new StructureSynchronizerException("failed to schedule resync job", e);
    }
  }

  @NotNull
  @Override
  public SyncInstance updateSynchronizer(@Nullable Long instanceId, @Nullable Object params, @Nullable User user) throws StructureSynchronizerException {
    checkStopped();
    myStarter.start();
    DefinitionBasedSyncInstance oldInstance;
    synchronized (myLock) {
      oldInstance = mySyncInstances.get(instanceId);
    }
    if (oldInstance == null) {
      throw new StructureSynchronizerException("no synchronizer " + instanceId);
    }
    // Passing neither params nor user changes nothing and returns the current instance.
    if (user == null && params == null) {
      return oldInstance;
    }
    StructureSynchronizer synchronizer = oldInstance.getSynchronizer();
    // Parameters are serialized before taking myLock. A null params keeps both the stored bytes
    // and the old deserialized parameters.
    byte[] bytes = params == null ? null : storeSyncParams(params, synchronizer);
    DefinitionBasedSyncInstance newInstance;
    synchronized (myLock) {
      SynchronizerDefinition definition = myDefinitions.get(instanceId);
      if (definition == null) {
        throw new StructureSynchronizerException("no synchronizer " + instanceId);
      }
      // Changes are refused while the instance is started (autosync on) or currently syncing, so a
      // started or running instance is not rebuilt by this method.
      if (myStartedInstances.contains(instanceId)) {
        throw new StructureSynchronizerException("synchronizer " + instanceId + " should be disabled");
      }
      if (mySyncLocks.containsKey(instanceId)) {
        throw new StructureSynchronizerException("synchronizer " + instanceId + " is running now, please try again later");
      }
      if (params != null) {
        definition.setParameters(bytes);
      }
      if (user != null) {
        definition.setUserKey(StructureUtil.getUserKey(user));
      }
      updateDefinition(definition);
      // A new instance object replaces the old one but shares the same definition object, which
      // has just been changed in place and stored.
      newInstance = new DefinitionBasedSyncInstance(synchronizer, params == null ? oldInstance.getParameters() : params, definition);
      mySyncInstances.put(instanceId, newInstance);
    }
    return newInstance;
  }

  /**
   * Wraps every failure of the synchronizer's serializer in StructureSynchronizerException,
   * including linkage errors from plugin classes. A ClassCastException is reported as a wrong
   * parameter class.
   */
  private byte[] storeSyncParams(Object params, StructureSynchronizer synchronizer) throws StructureSynchronizerException {
    try {
      return synchronizer.storeParameters(params);
    } catch (ClassCastException e) {
      throw new StructureSynchronizerException("invalid params class", e);
    } catch (Exception e) {
      throw new StructureSynchronizerException("cannot store parameters", e);
    } catch (LinkageError e) {
      throw new StructureSynchronizerException("cannot store parameters", e);
    }
  }

  @Override
  public void setAutosyncEnabled(@Nullable Long instanceId, boolean enabled) throws StructureSynchronizerException {
    checkStopped();
    if (instanceId == null) {
      return;
    }
    myStarter.start();
    synchronized (myLock) {
      SynchronizerDefinition definition = myDefinitions.get(instanceId);
      if (definition == null) {
        throw new StructureSynchronizerException("no synchronizer " + instanceId);
      }
      // Setting the current value again does nothing, not even the availability checks.
      if (definition.isAutosyncEnabled() == enabled) {
        return;
      }
      SyncInstance instance = mySyncInstances.get(instanceId);
      // Availability and autosync support are checked only when a live instance exists. Without
      // one, the flag is just stored and takes effect when reinstallSynchronizers builds the
      // instance.
      if (instance != null) {
        StructureSynchronizer synchronizer = instance.getSynchronizer();
        if (!synchronizer.isAvailable()) {
          throw new StructureSynchronizerException("synchronizer " + synchronizer + " is not available");
        }
        if (!synchronizer.isAutosyncSupported()) {
          throw new StructureSynchronizerException("synchronizer " + synchronizer + " does not support autosync");
        }
      }
      definition.setAutosyncEnabled(enabled);
      updateDefinition(definition);
      if (instance != null) {
        // The boolean results of add and remove make start and stop happen once per transition.
        // For example, disabling an instance that was never started only stores the flag.
        if (enabled && myStartedInstances.add(instanceId)) {
          startInstance(instance);
        } else if (!enabled && myStartedInstances.remove(instanceId)) {
          stopInstance(instance);
        }
      }
    }
  }

  /**
   * Stores a changed definition. Any result other than Boolean.TRUE, including null, becomes
   * StructureSynchronizerException.
   */
  private void updateDefinition(final SynchronizerDefinition definition) throws StructureSynchronizerException {
    Boolean success = myBackend.execute(new StructureBackendOperation<Boolean>() {
      @Override
      public Boolean operation(StructureBackend backend) throws DataAccessException {
        return backend.updateSynchronizer(definition);
      }
    });
    if (!Boolean.TRUE.equals(success)) {
      throw new StructureSynchronizerException(this + ": error storing synchronizer definition for " + definition.getInstanceId());
    }
  }

  /**
   * Replaces the in-memory definitions with the stored ones, builds instances, and schedules a
   * retry job if some modules were missing. The structure listener and cycle guard are attached
   * after the instances exist, and the autosync job is scheduled last.
   */
  private void start0() {
    Map<Long,SynchronizerDefinition> synchronizers = myBackend.execute(new StructureBackendOperation<Map<Long, SynchronizerDefinition>>() {
      public Map<Long, SynchronizerDefinition> operation(StructureBackend backend) throws DataAccessException {
        return backend.loadSynchronizers();
      }
    });
    synchronized (myLock) {
      myDefinitions.clear();
      myDefinitions.putAll(synchronizers);
    }
    Collection<String> modulesRequired = reinstallSynchronizers();
    if (modulesRequired != null) {
      scheduleRescanOnStart();
    }

    // The locked callback captures the current thread's running sync id and logged-in user with
    // each change. The unlocked callback passes the collected batch to structureChanged, which
    // queues the events.
    myStructureManager.addListener(new SequentialStructureListener<PendingStructureChange>() {
      @Override
      public PendingStructureChange onStructureChangedLocked(@NotNull Map<Long, StructureListener.StructureChanges> affectedMap) {
        Long syncId = ThreadLocals.getRunningSyncInstanceId();
        final ApplicationUser user = myAuthenticationContext.getUser();
        return new PendingStructureChange(syncId, ApplicationUsers.toDirectoryUser(user), affectedMap);
      }

      @Override
      public void onStructureChangedUnlocked(List<PendingStructureChange> lockedResults) {
        BackendBasedSyncManager.this.structureChanged(lockedResults);
      }
    });

    myCycleGuard.attach(myIssueEventBridge, myStructureManager);

    try {
      // The autosync job starts without delay and repeats every AUTOSYNC_INTERVAL, which is 2000
      // ms.
      myAutosyncJobId = myJobManager.schedule(0, AUTOSYNC_INTERVAL, myAutosyncJob);
    } catch (StructureJobException e) {
      logger.error(this + " failed to schedule auto-sync job, auto-sync will not be running!", e);
    }
  }

  private void scheduleRescanOnStart() {
    try {
      logger.warn(this + " did not start all synchronizers, waiting for sync modules to get up");
      final long startTime = myTimeEnv.getNanoTime();
      // Retries reinstallSynchronizers every 5000 after an initial 5000. It cancels itself once no
      // module is missing or once RESCAN_ON_START_TIMEOUT_NANO has passed since scheduling. The
      // check for myReinstallOnStartJobId == 0 makes any run after cancellation, for example by
      // waitForJobs, return at once.
      myReinstallOnStartJobId = myJobManager.schedule(5000, 5000, new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          if (myStopped.get()) {
            return;
          }
          if (myReinstallOnStartJobId == 0)
            return;
          Collection<String> modulesRequired = reinstallSynchronizers();
          // Example: scheduled at t=0 with modules still missing, a run at t=65 s finds 65 s > 60
          // s. It cancels the job and logs the keys of the modules that were never installed.
          boolean timeOut = myTimeEnv.getNanoTime() - startTime > RESCAN_ON_START_TIMEOUT_NANO;
          if (modulesRequired == null || timeOut) {
            long jobId = myReinstallOnStartJobId;
            if (jobId > 0) {
              myJobManager.cancel(jobId);
              myReinstallOnStartJobId = 0;
            }
          }
          if (modulesRequired == null)
            logger.warn(BackendBasedSyncManager.this + " installed all synchronizers");
          else if (timeOut)
            logger.warn(BackendBasedSyncManager.this + " did not install synchronizers of these modules: " + modulesRequired);
          else
            logger.warn(BackendBasedSyncManager.this + " is waiting for these modules to get up to install synchronizers: " + modulesRequired);
        }
      });
    } catch (StructureJobException e) {
      logger.error(this + " could not schedule synchronizers rescan");
    }
  }

  /**
   * One autosync tick, which returns early without locking when nothing is flagged or the index
   * cannot be used, and skips the tick if lockJob fails. Under myLock it picks instances whose
   * buffers are ready, drains their events, and filters out cycles and unavailable synchronizers.
   * The syncs run after the lock is released, and finally instances caught in cycles get autosync
   * disabled.
   */
  private void applyPendingChanges() throws InterruptedException {
    if (!myHasAutoSyncData)
      return;
    if (!myReindexLocker.isIndexUseProbablyPossible()) {
      return;
    }
    if (!lockJob())
      return;
    try {
      boolean cycleGuardEnabled = SynchronizerCycleGuard.isEnabled();
      int maxAutosyncs = SynchronizerCycleGuard.getMaxAutosyncs();
      List<AutoSynchronize> syncs = null;
      LongArray disable = new LongArray();
      final long now = myTimeEnv.getNanoTime();
      synchronized (myLock) {
        // double-checked locking
        if (!myHasAutoSyncData)
          return;
        // The flag is cleared before the scan. An instance that is not ready yet sets it back to
        // true so the next tick looks again, and events arriving later set it through
        // prepareAutoSyncData.
        myHasAutoSyncData = false;
          for (Map.Entry<Long, AutoSyncData> e : myAutoSyncData.entrySet()) {
            AutoSyncData data = e.getValue();
            if (data.isEmpty()) {
              continue;
            }
            Long instanceId = e.getKey();
            SynchronizerDefinition definition = myDefinitions.get(instanceId);
            DefinitionBasedSyncInstance instance = mySyncInstances.get(instanceId);
            if (definition == null || instance == null) {
              continue;
            }
            // Readiness follows AutoSyncData.isGoodTimeToSync: events wait while more keep
            // arriving less than the MIN delay apart, but not past the MAX delay after the first
            // event.
            if (!data.isGoodTimeToSync(now)) {
              myHasAutoSyncData = true;
              logger.debug("{} postponing sync until later: {}", this, instance);
              continue;
            }
            logger.debug("{} processing sync: {}", this, instance);
            List<SyncEvent> events = data.drainEvents();
            // The drained events go to the cycle check first. When a cycle is found, this instance
            // is skipped for this tick and may be queued in disable.
            if (isSyncCycleDetected(events, instance, disable, cycleGuardEnabled, maxAutosyncs))
              continue;
            boolean available = instance.getSynchronizer().isAvailable();
            boolean structurePresent = myStructureManager.isAccessible(instance.getStructureId(), null, PermissionLevel.VIEW, true);
            // An instance whose synchronizer is unavailable or whose structure is no longer
            // visible is removed from the started set and stopped. It keeps its definition and its
            // stored autosync flag.
            if (!available || !structurePresent) {
              myStartedInstances.remove(instanceId);
              stopInstance(instance);
              continue;
            }
            if (syncs == null) {
              syncs = new ArrayList<AutoSynchronize>();
            }
            syncs.add(new AutoSynchronize(instanceId, definition.getUserKey(), events));
          }
        // Ordering runs under myLock because AutoSynchronize.getModuleKey and getId read shared
        // maps and assert the lock.
        mySynchronizersOrdering.sortPendingSynchronizers(syncs);
      }
      if (syncs != null) {
        for (AutoSynchronize sync : syncs) {
          try {
            // Just before each run, events that arrived since the scan are pulled in. A false
            // result means the sync was postponed or stopped by the cycle guard.
            if (myPresyncEventPullEnabled && !presyncEventPull(sync, disable, cycleGuardEnabled, maxAutosyncs))
              continue;
            sync.run();
          } catch (Throwable e) {
            // ThreadDeath and InterruptedException end the tick. Any other failure of one sync is
            // logged, and the loop goes on to the next sync.
            if (e instanceof ThreadDeath)
              throw (ThreadDeath) e;
            if (e instanceof InterruptedException)
              throw (InterruptedException) e;
            logger.error(this + ": synchronizer " + sync + " threw exception when auto-syncing", e);
          }
        }
      }
      if (!disable.isEmpty()) {
        // Deduplicated because both partners of a cycle are added, and one instance can appear in
        // several cycles. Ids that fail to disable are removed from the array, so their cycle
        // stats are kept.
        disable.sortUnique();
        for (LongIterator it : disable) {
          try {
            setAutosyncEnabled(it.value(), false);
          } catch (StructureSynchronizerException e) {
            logger.warn("Cannot disable synchronizer #" + it.value(), e);
            it.remove();
          }
        }
        // remove stats
        synchronized (myLock) {
          for (LongIterator it : disable) {
            myCycleStats.remove(it.value());
          }
        }
      }
    } finally {
      // Releases the reindex lock and job count taken by lockJob, also when the double check
      // inside the lock returns early.
      releaseJob();
    }
  }


  // called only on {@link #myAutosyncJob} thread
  private boolean presyncEventPull(AutoSynchronize sync, LongArray disabledInstances, boolean cycleGuardEnabled, int maxAutosyncs) {
    // Called for one pending sync just before it runs, and returns true when the sync should run
    // now. If new events are buffered but it is still too early, the already drained events are
    // put back in front of them to keep their order, and the sync waits for a later tick; those
    // new events already set myHasAutoSyncData. Otherwise the new events pass the cycle check and
    // are appended to the sync.
    synchronized (myLock) {
      AutoSyncData data = myAutoSyncData.get(sync.getId());
      DefinitionBasedSyncInstance instance = mySyncInstances.get(sync.getId());
      if (data == null || instance == null || data.isEmpty()) {
        return true;
      }
      if (!data.isGoodTimeToSync(myTimeEnv.getNanoTime())) {
        logger.debug("postponing running {}: more events are logged and more can be expected: {}", sync, data);
        data.pushEventsBack(sync.getEvents());
        return false;
      }
      List<SyncEvent> moreEvents = data.drainEvents();
      logger.debug("adding more events before running {}: ++ {}", sync, moreEvents);
      if (isSyncCycleDetected(moreEvents, instance, disabledInstances, cycleGuardEnabled, maxAutosyncs)) {
        return false;
      }
      sync.addMoreEvents(moreEvents);
    }
    return true;
  }

  /**
   * Asks the cycle guard about this invocation. A positive result is the id of the other instance
   * in the cycle, which handleCycle records. Failures inside handleCycle are only logged, and the
   * cycle is still reported.
   */
  private boolean isSyncCycleDetected(List<SyncEvent> events, DefinitionBasedSyncInstance instance, LongCollector disabledInstances,
      boolean cycleGuardEnabled, int maxAutosyncs)
  {
    long cycleWithId = myCycleGuard.checkInvocation(instance.getInstanceId(), events, cycleGuardEnabled, maxAutosyncs);
    boolean cycle = cycleWithId > 0;
    if (cycle) {
      try {
        handleCycle(instance, cycleWithId, disabledInstances, maxAutosyncs);
      } catch (Exception ex) {
        logger.warn("Error handling synchronizer cycle", ex);
      }
    }
    return cycle;
  }

  /**
   * Counts a job in only while the manager is not stopped. The check and the increment happen
   * under myJobCount, the same monitor that waitForJobs waits on.
   */
  private boolean lockJobCount() {
    synchronized (myJobCount) {
      if (myStopped.get()) {
        return false;
      }
      myJobCount[0]++;
      return true;
    }
  }

  private void releaseJobCount() {
    synchronized (myJobCount) {
      // Wakes waitForJobs once the count drops to zero.
      if (--myJobCount[0] <= 0)
        myJobCount.notifyAll();
    }
  }

  /**
   * A job may run only when it holds both the job count and the reindex lock. If the reindex lock
   * is refused, the count is given back and the job is skipped. Every true result must be paired
   * with releaseJob.
   */
  private boolean lockJob() {
    if (!lockJobCount())
      return false;
    if (myReindexLocker.lockReindex())
      return true;
    releaseJobCount();
    logger.warn("Structure cannot lock JIRA against full reindex - is full reindex in progress? Synchronization is skipped this time.");
    return false;
  }

  /**
   * Undoes lockJob in reverse order. An error while unlocking the reindex lock is logged, so the
   * count is still released.
   */
  private void releaseJob() {
    try {
      myReindexLocker.unlockReindex();
    } catch (Exception e) {
      logger.error("problem releasing reindex lock", e);
    }
    releaseJobCount();
  }

  /**
   * Must be called under myLock. Records the cycle for both instances, counts it in statistics,
   * and queues both ids for disabling when the guard's stop setting is on. Mail is sent from a
   * separate system job, and only if outgoing mail is set up and at least one throttle allows it.
   */
  private void handleCycle(final SyncInstance instance1, final long instanceId2, LongCollector disabledInstances, final int maxAutosyncs) throws StructureJobException {
    assert Thread.holdsLock(myLock);
    final CycleStats stats1 = recordCycle(instance1.getInstanceId());
    final CycleStats stats2 = recordCycle(instanceId2);
    final long nowMillis = System.currentTimeMillis();
    myStatisticsManager.recordAsync(nowMillis, "sync.cycle.detected", null, 1);
    boolean stopEnabled = SynchronizerCycleGuard.isStopEnabled();
    if (stopEnabled) {
      logInstancesWillBeStopped(instance1, instanceId2);
      disabledInstances.add(instance1.getInstanceId());
      disabledInstances.add(instanceId2);
      myStatisticsManager.recordAsync(nowMillis, "sync.cycle.stopped", null, 1);
    }

    if (!isOutgoingMailAvailable())
      return;

    final long nowNanos = System.nanoTime();
    // && binds looser than |, so this reads as enabled && (a | b). The non-short-circuit | runs
    // both isTimeFor calls and so updates both instances' timestamps. Example: stats1 mailed one
    // minute ago and stats2 longer ago than the interval gives false | true, so mail is sent and
    // only stats2's timestamp moves.
    boolean ownerMail = SynchronizerCycleGuard.isOwnerMailEnabled()
        && isTimeForOwnerMail(stats1, nowNanos) | (isTimeForOwnerMail(stats2, nowNanos));
    boolean adminMail = SynchronizerCycleGuard.isAdminMailEnabled()
        && isTimeForAdminMail(stats1, nowNanos) | isTimeForAdminMail(stats2, nowNanos);

    if (!ownerMail && !adminMail)
      return;

    final boolean ownerMailFinal = ownerMail;
    final boolean adminMailFinal = adminMail;
    final boolean stopEnabledFinal = stopEnabled;
    myJobManager.execute(new SystemStructureJob() {
      @Override
      protected void doJob() throws Exception {
        sendSyncCycleEmail(instance1, instanceId2, ownerMailFinal, adminMailFinal, stopEnabledFinal, nowMillis, maxAutosyncs);
      }
    }, "system");
  }

  /**
   * Gets or creates the per-instance counter and increments it. The count keeps growing across
   * cycles until an admin mail resets it or the instance is disabled.
   */
  @NotNull
  private CycleStats recordCycle(long instanceId) {
    assert Thread.holdsLock(myLock);
    CycleStats stats = myCycleStats.get(instanceId);
    if (stats == null) {
      stats = new CycleStats();
      myCycleStats.put(instanceId, stats);
    }
    stats.count++;
    return stats;
  }

  private void logInstancesWillBeStopped(SyncInstance instance, long otherInstanceId) {
    logger.warn("Synchronizers #{} and #{} will be disabled because of a cycle", instance.getInstanceId(), otherInstanceId);
  }

  /**
   * Returns false only when sending is disabled or no default SMTP server is defined. If the check
   * itself throws, the error is logged and true is returned.
   */
  private boolean isOutgoingMailAvailable() {
    try {
      if (MailFactory.isSendingDisabled()) {
        return false;
      }
      // Is there any mailserver
      final MailServerManager sm = MailFactory.getServerManager();
      if (sm == null || !sm.isDefaultSMTPMailServerDefined()) {
        return false;
      }
    } catch (Exception e) {
      logger.warn("Error checking outgoing mail availability", e);
    } catch (LinkageError e) {
      logger.warn("Error checking outgoing mail availability", e);
    }
    return true;
  }

  /**
   * Owner mail is allowed at most once per interval for each instance, and allowing it stamps the
   * current time.
   */
  private boolean isTimeForOwnerMail(final CycleStats stats, final long nowNanos) {
    assert Thread.holdsLock(myLock);
    long interval = SynchronizerCycleGuard.getCycleMailIntervalNanos();
    if (nowNanos - stats.lastOwnerMailNanos >= interval) {
      stats.lastOwnerMailNanos = nowNanos;
      return true;
    }
    return false;
  }

  /**
   * Admin mail needs both enough cycles and an elapsed interval. For example, with a threshold of
   * 3, the third cycle after the last admin mail sends it, provided the interval has passed, and
   * resets the count to 0.
   */
  private boolean isTimeForAdminMail(final CycleStats stats, final long nowNanos) {
    assert Thread.holdsLock(myLock);
    int count = SynchronizerCycleGuard.getAdminMailCycleCount();
    long interval = SynchronizerCycleGuard.getCycleMailIntervalNanos();
    if (stats.count >= count && nowNanos - stats.lastAdminMailNanos >= interval) {
      stats.count = 0;
      stats.lastAdminMailNanos = nowNanos;
      return true;
    }
    return false;
  }

  /**
   * Runs on a separate job. It reads instance2 again under myLock, since it may have been
   * uninstalled since the cycle was found. It loads one or two structures, the second only when
   * they differ, with PermissionLevel.NONE. Owner mail and admin mail share one parameter map
   * whose "owners" flag is switched between the two sends.
   */
  private void sendSyncCycleEmail(SyncInstance instance1, long instanceId2, boolean ownerMail, boolean adminMail, boolean stopped,
                                  long nowMillis, int maxAutosyncs) {
    SyncInstance instance2;
    Structure structure1, structure2 = null;
    synchronized (myLock) {
      instance2 = mySyncInstances.get(instanceId2);
    }
    try {
      structure1 = myStructureManager.getStructure(instance1.getStructureId(), null, PermissionLevel.NONE, true);
      if (instance2 != null && instance2.getStructureId() != instance1.getStructureId()) {
        structure2 = myStructureManager.getStructure(instance2.getStructureId(), null, PermissionLevel.NONE, true);
      }
    } catch (StructureException e) {
      logger.warn("Cannot send synchronizer cycle e-mail", e);
      return;
    }
    Map<String, Object> params = createSyncCycleEmailParams(instance1, structure1, instance2, structure2, maxAutosyncs, stopped);
    if (ownerMail) {
      Collection<User> owners = getOwners(instance1, instance2);
      if (!owners.isEmpty()) {
        params.put("owners", true);
        sendSyncCycleEmail0(owners, params);
        myStatisticsManager.recordAsync(nowMillis, "sync.cycle.mail.owner", null, 1);
      } else {
        logger.warn("Cannot send synchronizer cycle e-mail -- no synchronizer owners");
      }
    }
    if (adminMail) {
      // The administrator collection is converted with JiraFunc.APPLICATIONUSER_USER, depending on
      // Util.getJiraVersionSignature, before it is sent.
      Collection admins = myUserUtil.getJiraSystemAdministrators();
      if (admins == null || admins.isEmpty()) {
        logger.warn("Cannot send synchronizer cycle e-mail -- no system administrators");
      } else {
        if (Util.getJiraVersionSignature() >= 70000)
          admins = JiraFunc.APPLICATIONUSER_USER.arrayList(admins);
        params.put("owners", false);
        sendSyncCycleEmail0(admins, params);
        myStatisticsManager.recordAsync(nowMillis, "sync.cycle.mail.admin", null, 1);
      }
    }
  }

  /**
   * Owners are looked up by each instance's user key. The set removes duplicates when both
   * instances share an owner, and null instances and unknown users are skipped.
   */
  private Collection<User> getOwners(SyncInstance... instances) {
    Set<User> owners = new HashSet<User>();
    for (SyncInstance instance : instances) {
      if (instance != null) {
        User owner = StructureUtil.getUserByKey(instance.getUserKey());
        if (owner != null) {
          owners.add(owner);
        }
      }
    }
    return owners;
  }

  /**
   * Builds the mail template model. With a single structure it goes under "structure"; with two
   * different structures they go under "structure1" and "structure2". Verification mail reuses
   * this with instance2 null and maxAutosyncs 0.
   */
  private Map<String, Object> createSyncCycleEmailParams(SyncInstance instance1, Structure structure1, SyncInstance instance2,
      Structure structure2, int maxAutosyncs, boolean stopped) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("baseUrl", myContextFactory.getJiraVelocityRequestContext().getCanonicalBaseUrl());
    params.put("util", Util.INSTANCE);
    params.put("stopped", stopped);
    params.put("maxAutosyncs", maxAutosyncs);
    StructureSynchronizer synchronizer = instance1.getSynchronizer();
    Object parameters = instance1.getParameters();
    params.put("instance1", instance1);
    params.put("description1", synchronizer.getConfigDescription(parameters));
    params.put("details1", synchronizer.getConfigDescriptionDetails(parameters));
    params.put("owner1", StructureUtil.getUserByKey(instance1.getUserKey()));
    params.put(structure2 == null ? "structure" : "structure1", structure1);
    if (instance2 != null) {
      synchronizer = instance2.getSynchronizer();
      parameters = instance2.getParameters();
      params.put("instance2", instance2);
      params.put("description2", synchronizer.getConfigDescription(parameters));
      params.put("details2", synchronizer.getConfigDescriptionDetails(parameters));
      params.put("owner2", StructureUtil.getUserByKey(instance2.getUserKey()));
      if (structure2 != null) {
        params.put("structure2", structure2);
      }
    }
    return params;
  }

  /**
   * Sends one rendered mail per active user, using the recipient's format to pick the body
   * template. Null and inactive users are skipped.
   */
  private void sendSyncCycleEmail0(Collection<User> to, Map<String, Object> params) {
    for (User user : to) {
      if (user == null) {
        continue;
      }
      if (!user.isActive()) {
        logger.info("Not sending cycle guard email to inactive user " + user.getName());
        continue;
      }
      final NotificationRecipient recipient = new NotificationRecipient(ApplicationUsers.from(user));
      sendRenderedMail(user, recipient, getEmailTemplatePath("subject", "sync-cycle"),
          getEmailTemplatePath(recipient.getFormat(), "sync-cycle"), params);
    }
  }

  private void sendRenderedMail(User user, NotificationRecipient recipient, String subjectTemplatePath, String bodyTemplatePath, final Map<String, Object> params) {
    final MailService mailService = myMailService;
    mailService.sendRenderedMail(UserCompat.from(user), recipient, subjectTemplatePath, bodyTemplatePath, params);
  }

  /**
   * Example: kind "subject" and base "sync-cycle" give
   * /templates/structure/email/subject/sync-cycle.vm.
   */
  private String getEmailTemplatePath(String kind, String base) {
    return String.format("/templates/structure/email/%s/%s.vm", kind, base);
  }

  /**
   * Fans each change out to every instance installed on an affected structure. The instance whose
   * sync produced the change is skipped, so it is not triggered by its own edits, and instances
   * without autosync get nothing. Each event carries the user and running sync id captured when
   * the change happened.
   */
  private void structureChanged(List<PendingStructureChange> lockedResults) {
    synchronized (myLock) {
      for (PendingStructureChange change : lockedResults) {
        Long runningInstance = change.syncId;
        User user = change.user;
        for (Map.Entry<Long, StructureListener.StructureChanges> e : change.affectedMap.entrySet()) {
          Long structureId = e.getKey();
          StructureListener.StructureChanges changes = e.getValue();
          final LongArray syncIds = mySynchronizersByStructure.get(structureId);
          if (syncIds == null)
            continue; // no synchronizers installed on this structure
          for (LongIterator ii : syncIds) {
            long syncId = ii.value();
            if (runningInstance != null && runningInstance == syncId)
              continue; // don't send events to the synchronizers that are currently syncing
            SynchronizerDefinition definition = myDefinitions.get(syncId);
            if (definition == null || !definition.isAutosyncEnabled())
              continue; // automatic synchronization is not enabled for this synchronizer
            AutoSyncData data = prepareAutoSyncData(syncId);
            data.addEvent(new SyncEvent.Structure(user, runningInstance, changes), myTimeEnv.getNanoTime());
          }
        }
      }
    }
  }

  /**
   * Must hold myLock. Raises myHasAutoSyncData before returning the buffer, so the next autosync
   * tick scans it once the caller adds the event.
   */
  @NotNull
  private AutoSyncData prepareAutoSyncData(long syncId) {
    myHasAutoSyncData = true;
    AutoSyncData data = myAutoSyncData.get(syncId);
    if (data == null) {
      data = new AutoSyncData();
      myAutoSyncData.put(syncId, data);
    }
    return data;
  }

  /**
   * Builds instances for definitions that have none yet and starts those with autosync on. Returns
   * the keys of modules that could not provide a synchronizer, or null when none is missing.
   * Definitions skipped for an inaccessible structure are not counted as missing, so they do not
   * keep the rescan job alive. Calling this again only affects definitions that still lack an
   * instance.
   */
  private Collection<String> reinstallSynchronizers() {
    Set<String> modulesNotReady = new TreeSet<String>();
    synchronized (myLock) {
      for (Map.Entry<Long, SynchronizerDefinition> e : myDefinitions.entrySet()) {
        Long instanceId = e.getKey();
        if (instanceId == null || mySyncInstances.containsKey(instanceId)) {
          continue;
        }
        SynchronizerDefinition definition = e.getValue();
        if (definition == null) {
          continue;
        }
        assert instanceId == definition.getInstanceId() : instanceId + " " + definition.getInstanceId();
        long structureId = definition.getStructureId();
        if (!myStructureManager.isAccessible(structureId, null, PermissionLevel.VIEW, true)) {
          logger.warn(this + " cannot init " + definition + ": structure " + structureId + " is not present");
          continue;
        }
        DefinitionBasedSyncInstance instance = null;
        try {
          instance = createInstance(definition);
        } catch (StructureSynchronizerException ex) {
          logger.warn(this + " cannot init synchronizer " + definition.getModuleKey(), ex);
        }
        // A null instance means the module is not enabled yet. It also covers the case where
        // createInstance threw, since instance stays null.
        if (instance == null) {
          modulesNotReady.add(definition.getModuleKey());
          continue;
        }
        mySyncInstances.put(instanceId, instance);
        addSynchronizedByStructure(instanceId, definition);
        if (definition.isAutosyncEnabled()) {
          StructureSynchronizer synchronizer = instance.getSynchronizer();
          // A stored autosync flag that can no longer be honored is turned off and stored. If
          // storing fails, the error is ignored and only the in-memory flag is changed.
          if (!synchronizer.isAvailable() || !synchronizer.isAutosyncSupported()) {
            definition.setAutosyncEnabled(false);
            try {
              updateDefinition(definition);
            } catch (StructureSynchronizerException e1) {
              // ignored
            }
          } else {
            myStartedInstances.add(instanceId);
            startInstance(instance);
          }
        }
      }
    }
    return modulesNotReady.isEmpty() ? null : modulesNotReady;
  }

  private void addSynchronizedByStructure(long synchronizerId, SynchronizerDefinition definition) {
    assert Thread.holdsLock(myLock);
    long structureId = definition.getStructureId();
    // Non-positive structure ids are not indexed.
    if (structureId <= 0)
      return;
    LongArray array = mySynchronizersByStructure.get(structureId);
    if (array == null) {
      array = LongArray.create(new long[] {synchronizerId});
      mySynchronizersByStructure.put(structureId, array);
    } else {
      array.add(synchronizerId);
    }
  }

  /**
   * Returns null when the module is not enabled, which callers treat as not ready yet. Unreadable
   * stored parameters throw instead.
   */
  @Nullable
  private DefinitionBasedSyncInstance createInstance(SynchronizerDefinition definition) throws StructureSynchronizerException {
    StructureSynchronizer synchronizer = getSynchronizer(definition.getModuleKey());
    if (synchronizer == null) {
      return null;
    }
    Object params;
    try {
      params = synchronizer.restoreParameters(definition.getParameters());
    } catch (IOException e) {
      throw new StructureSynchronizerException(this + ": cannot restore synchronizer parameters", e);
    }
    return new DefinitionBasedSyncInstance(synchronizer, params, definition);
  }

  /**
   * Tells apart a module that is absent, which returns null so callers retry later, from a module
   * that is present but not a synchronizer or fails to load, which throws.
   */
  @Nullable
  private StructureSynchronizer getSynchronizer(String key) throws StructureSynchronizerException {
    ModuleDescriptor<?> module = myPluginAccessor.getEnabledPluginModule(key);
    if (module == null) {
      if (logger.isDebugEnabled()) {
        logger.debug(this + " cannot find module " + key + ", synchronizer initialization postponed");
      }
      return null;
    }
    if (!(module instanceof StructureSynchronizerModuleDescriptor)) {
      throw new StructureSynchronizerException("module " + key + " is not a synchronizer module");
    }
    StructureSynchronizerModuleDescriptor dm = (StructureSynchronizerModuleDescriptor) module;
    StructureSynchronizer factory;
    try {
      factory = (StructureSynchronizer) dm.getModule();
    } catch (ClassCastException e) {
      throw new StructureSynchronizerException("got invalid class from module " + dm);
    } catch (Exception e) {
      throw new StructureSynchronizerException("cannot get module " + key, e);
    }
    if (factory == null) {
      throw new StructureSynchronizerException("got null class from module " + dm);
    }
    return factory;
  }

  /**
   * The start runs later on a system job, not inside the caller's myLock. reinstallSynchronizers
   * and setAutosyncEnabled call this while holding that lock.
   */
  private void startInstance(final SyncInstance instance) {
    if (instance == null) {
      return;
    }
    try {
      myJobManager.execute(new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          startInstance0(instance);
        }
      }, "system");
    } catch (StructureJobException e) {
      logger.warn("could not schedule startInstance job", e);
    }
  }

  /**
   * Verifying synchronizers are checked first; this may mail the owner about errors but does not
   * prevent the start. If start throws, the synchronizer is uninstalled, which deletes its stored
   * definition, with stopIt false.
   */
  private void startInstance0(SyncInstance instance) {
    final long syncId = instance.getInstanceId();
    try {
      StructureSynchronizer synchronizer = instance.getSynchronizer();
      if (synchronizer instanceof StructureVerifyingSynchronizer) {
        verifyInstance((StructureVerifyingSynchronizer) synchronizer, instance);
      }
      synchronizer.start(instance, new SyncControllerImpl(syncId));
    } catch (Exception e) {
      logger.error(this + " cannot start synchronizer " + instance);
      uninstallSynchronizer0(syncId, false);
    } catch (LinkageError e) {
      logger.error(this + " cannot start synchronizer " + instance);
      uninstallSynchronizer0(syncId, false);
    }
  }

  /**
   * Verification uses the owner found from the instance's user key. Any failure is logged and
   * otherwise ignored.
   */
  private void verifyInstance(StructureVerifyingSynchronizer synchronizer, SyncInstance instance) {
    try {
      Collection<User> owners = getOwners(instance);
      if (owners.isEmpty()) {
        logger.warn(this + " cannot verify synchronizer " + instance + " -- owner not found");
        return;
      }
      User owner = owners.iterator().next();
      ErrorCollection errors = new SimpleErrorCollection();
      synchronizer.verifyInstance(instance, owner, errors);
      if (errors.hasAnyErrors()) {
        sendVerificationErrorEmail(instance, owner, errors);
      }
    } catch (Exception e) {
      logger.warn(this + " failed while verifying synchronizer " + instance, e);
    } catch (LinkageError e) {
      logger.warn(this + " failed while verifying synchronizer " + instance, e);
    }
  }

  /**
   * Reuses the cycle mail model with only instance1 filled in, adds the verification errors, and
   * uses the sync-error templates.
   */
  private void sendVerificationErrorEmail(SyncInstance instance, User owner, ErrorCollection errors) {
    if (owner == null || !owner.isActive()) {
      logger.warn(this + " user '" + owner + "' is inactive, cannot send synchronizer verification error e-mail for " + instance);
      return;
    }
    Structure structure;
    try {
      structure = myStructureManager.getStructure(instance.getStructureId(), null, PermissionLevel.NONE, true);
    } catch (StructureException e) {
      logger.warn(this + " cannot send synchronizer verification error e-mail for " + instance, e);
      return;
    }
    logger.info(this + " is sending verification error e-mail for " + instance + " to " + owner);
    myStatisticsManager.recordAsync(System.currentTimeMillis(), "sync.verification.mail", null, 1);
    Map<String, Object> params = createSyncCycleEmailParams(instance, structure, null, null, 0, false);
    params.put("errors", errors);
    NotificationRecipient recipient = new NotificationRecipient(ApplicationUsers.from(owner));
    sendRenderedMail(owner, recipient, getEmailTemplatePath("subject", "sync-error"),
        getEmailTemplatePath(recipient.getFormat(), "sync-error"), params);
  }

  private void stopInstance(final SyncInstance instance) {
    if (instance == null)
      return;
    stopInstances(Collections.singleton(instance));
  }

  /**
   * Runs all stop calls in one system job. Each instance's failure is logged on its own, so the
   * remaining instances are still stopped.
   */
  private void stopInstances(final Collection<SyncInstance> instances) {
    if (instances == null || instances.isEmpty())
      return;
    try {
      myJobManager.execute(new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          stopInstances0(instances);
        }
      }, "system");
    } catch (StructureJobException e) {
      logger.warn("could not schedule stopInstance job", e);
    }
  }

  private void stopInstances0(Collection<SyncInstance> instances) {
    for (SyncInstance instance : instances) {
      if (instance == null)
        continue;
      try {
        instance.getSynchronizer().stop(instance);
      } catch (Exception e) {
        logger.error(this + " cannot stop synchronizer " + instance, e);
      } catch (LinkageError e) {
        logger.error(this + " cannot stop synchronizer " + instance, e);
      }
    }
  }

  //Runs on {@link #myLock}

  private DefinitionBasedSyncInstance lockSync(Long instanceId, StructureJob job) throws TemporaryJobException {
    // Claims the per-instance run lock for job and marks the current thread as running this
    // instance. A lock held by a job in RUNNING state causes TemporaryJobException; a lock left by
    // a job in any other state is logged and taken over. A missing instance is an
    // IllegalStateException. Each success must be paired with unlockSync on the same thread.
    DefinitionBasedSyncInstance instance;
    synchronized (myLock) {
      instance = mySyncInstances.get(instanceId);
      if (instance == null)
        throw new IllegalStateException("cannot sync - no synchronizer");
      StructureJob structureJob = mySyncLocks.get(instanceId);
      if (structureJob != null) {
        if (structureJob.getState() == StructureJob.State.RUNNING)
          throw new TemporaryJobException("synchronization of " + instance + " is currently running");
        logger.warn("job " + structureJob + " locked synchronizer " + instance + " while not running");
      }
      mySyncLocks.put(instanceId, job);
      assert ThreadLocals.getRunningSyncInstanceId() == null;
      ThreadLocals.setRunningSyncInstanceId(instanceId);
    }
    return instance;
  }

  //Runs on {@link #myLock}

  private void unlockSync(Long synchronizerId, StructureJob syncJob) {
    // Clears the thread's running id and removes the lock only if it still belongs to syncJob. A
    // job whose lock was taken over therefore does not release the new owner's lock.
    synchronized (myLock) {
      assert synchronizerId != null && synchronizerId.equals(ThreadLocals.getRunningSyncInstanceId());
      ThreadLocals.setRunningSyncInstanceId(null);
      StructureJob job = mySyncLocks.get(synchronizerId);
      if (job == syncJob)
        mySyncLocks.remove(synchronizerId);
      else
        logger.warn(syncJob + " cannot unlock sync " + synchronizerId + ": lock has been moved to " + job);
    }
  }

  /**
   * The list is a copy, but the definition objects in it are the shared ones.
   */
  public List<SynchronizerDefinition> getAllDefinitions() {
    List<SynchronizerDefinition> result = new ArrayList<SynchronizerDefinition>();
    synchronized (myLock) {
      result.addAll(myDefinitions.values());
    }
    return result;
  }

  /**
   * Wraps System.nanoTime so that all delay and timeout arithmetic goes through one clock.
   */
  static class TimeEnv {
    public long getNanoTime() {
      return System.nanoTime();
    }
  }

  /**
   * Snapshot taken in the locked listener callback: the sync id running on the changing thread
   * (null if none), the acting user, and the changes keyed by structure id.
   */
  private static class PendingStructureChange {
    public final Long syncId;
    public final User user;
    public final Map<Long, StructureListener.StructureChanges> affectedMap;

    private PendingStructureChange(Long syncId, User user, Map<Long, StructureListener.StructureChanges> affectedMap) {
      this.syncId = syncId;
      this.user = user;
      this.affectedMap = affectedMap;
    }
  }

  /**
   * Manual resync of an installed instance. It takes the job slot first, then the instance's run
   * lock. A TemporaryJobException from lockSync leaves doJob, and the outer finally still releases
   * the job slot and restores the thread name.
   */
  private class ResyncJob extends AbstractStructureJob {
    private final Long mySynchronizerId;
    private final User myUser;
    private final SyncDirection myDirection;
    private final boolean myEnableAuto;

    public ResyncJob(Long synchronizerId, User user, SyncDirection direction, boolean enableAuto) {
      mySynchronizerId = synchronizerId;
      myUser = user;
      myDirection = direction;
      myEnableAuto = enableAuto;
    }

    public void doJob() throws Exception {
      String oldName = Thread.currentThread().getName();
      if (!lockJob())
        return;
      try {
        DefinitionBasedSyncInstance instance = lockSync(mySynchronizerId, this);
        SyncLogger syncLogger = new SyncLogger(logger, instance, myStructureManager, false);
        Thread.currentThread().setName(oldName + " : " + syncLogger.getSyncMessagesPrefix());
        boolean success = false;
        try {
          StructureSynchronizer synchronizer = instance.getSynchronizer();
          if (synchronizer.isAvailable()) {
            // The cycle guard is told the change comes from a user action before the synchronizer
            // runs.
            myCycleGuard.onChangeByUser();
            synchronizer.resync(instance, myDirection);
            success = true;
            // Autosync is enabled only after a successful resync, and only when requested.
            if (myEnableAuto)
              setAutosyncEnabled(mySynchronizerId, true);
          } else {
            syncLogger.error("cannot run: synchronizer is not available");
          }
        } catch (Exception e) {
          syncLogger.errorException(e, "error running resync:");
        } finally {
          unlockSync(mySynchronizerId, this);
          syncLogger.infoFinished(success);
        }
      } finally {
        releaseJob();
        Thread.currentThread().setName(oldName);
      }
    }

    @Override
    public User getUser() {
      return myUser;
    }
  }

  /**
   * Runs a TemporarySyncInstance once. It takes a job slot but no run lock, so the thread's
   * running sync id stays unset. The structure changes it makes are then queued for installed
   * instances with autosync on, like any user change.
   */
  private class OneTimeSyncJob extends AbstractStructureJob {
    private final SyncInstance myInstance;
    private final User myUser;
    private final SyncDirection myDirection;

    public OneTimeSyncJob(SyncInstance instance, User user, SyncDirection direction) {
      myInstance = instance;
      myUser = user;
      myDirection = direction;
    }

    public void doJob() throws Exception {
      SyncLogger syncLogger = new SyncLogger(logger, myInstance, myStructureManager, false);
      boolean success = false;
      String oldName = Thread.currentThread().getName();
      if (!lockJob())
        return;
      try {
        Thread.currentThread().setName(oldName + " : " + syncLogger.getSyncMessagesPrefix());
        myCycleGuard.onChangeByUser();
        myInstance.getSynchronizer().resync(myInstance, myDirection);
        success = true;
      } catch (Exception e) {
        syncLogger.errorException(e, "cannot run due to error");
      } finally {
        releaseJob();
        syncLogger.infoFinished(success);
        Thread.currentThread().setName(oldName);
      }
    }

    @Override
    public User getUser() {
      return myUser;
    }
  }

  /**
   * Event buffer for one instance, with the nanoTime of its first and last event. Every method
   * synchronizes on the buffer itself.
   */
  private static class AutoSyncData {
    private final List<SyncEvent> myEvents = new ArrayList<SyncEvent>();
    private long myFirstEventTime = 0;
    private long myLastEventTime = 0;

    public synchronized boolean isEmpty() {
      return myEvents.isEmpty();
    }

    /**
     * Syncs now if the first buffered event is at least the MAX delay old; otherwise waits while
     * the last event is younger than the MIN delay. With defaults of 15 s and 1 s: first event at
     * 0 s, last at 4.5 s, now 5 s waits, while now 5.6 s runs. Events every 0.5 s still run at 15
     * s. A delay of 0 turns its rule off.
     */
    public synchronized boolean isGoodTimeToSync(long now) {
      if (MAX_SYNCHRONIZATION_REACTION_DELAY > 0 && now - myFirstEventTime >= MAX_SYNCHRONIZATION_REACTION_DELAY)
        return true;
      if (MIN_SYNCHRONIZATION_REACTION_DELAY > 0 && (now - myLastEventTime) < MIN_SYNCHRONIZATION_REACTION_DELAY)
        return false;
      return true;
    }

    public synchronized void addEvent(SyncEvent event, long now) {
      // The first-event time is reset only when the buffer is empty, so each drain starts a new
      // MAX-delay window.
      if (myEvents.isEmpty())
        myFirstEventTime = now;
      myLastEventTime = now;
      myEvents.add(event);
    }

    public synchronized List<SyncEvent> drainEvents() {
      // Returns an unmodifiable copy and empties the buffer. The timestamps are kept, and addEvent
      // resets the first one on the next event.
      List<SyncEvent> r = Collections.unmodifiableList(new ArrayList<SyncEvent>(myEvents));
      myEvents.clear();
      return r;
    }

    public synchronized void pushEventsBack(List<SyncEvent> events) {
      assert !myEvents.isEmpty() : "pushing to an empty events container?";
      // Prepends, so older events that were already drained stay ahead of newer ones. The only
      // caller does this when the buffer is non-empty.
      myEvents.addAll(0, events);
    }

    public synchronized List<SyncEvent> getEvents() {
      return Collections.unmodifiableList(myEvents);
    }

    public synchronized String toString() {
      // Example: a first event at 1,000,000,000 ns and a last at 3,500,000,000 ns print "(over
      // 2500ms)".
      return myEvents + " (over " + (myLastEventTime - myFirstEventTime) / MILLINANOS + "ms)";
    }
  }

  /**
   * One scheduled automatic sync: instance id, owner key and the events to feed it. Its event list
   * is replaced rather than changed, because drained lists are unmodifiable.
   */
  private class AutoSynchronize implements SynchronizersOrdering.OrderableSynchronizerData {
    private final Long myInstanceId;
    private final String myUserKey;
    private List<SyncEvent> mySyncEvents;

    public AutoSynchronize(Long instanceId, String userKey, List<SyncEvent> syncEvents) {
      if (instanceId == null) {
        throw new NullPointerException();
      }
      myInstanceId = instanceId;
      myUserKey = userKey;
      mySyncEvents = syncEvents;
    }

    @Override
    public String toString() {
      return "autosync[" + myInstanceId + "]" + mySyncEvents + " @" + myUserKey;
    }

    /**
     * Must hold myLock. Appends newly pulled events after those taken at scan time.
     */
    public void addMoreEvents(List<SyncEvent> events) {
      assert Thread.holdsLock(myLock);
      List<SyncEvent> newList = new ArrayList<SyncEvent>(mySyncEvents.size() + events.size());
      newList.addAll(mySyncEvents);
      newList.addAll(events);
      mySyncEvents = Collections.unmodifiableList(newList);
    }

    public List<SyncEvent> getEvents() {
      assert Thread.holdsLock(myLock);
      return mySyncEvents;
    }

    /**
     * Runs the instance's incremental sync as its owner. It takes the run lock with myAutosyncJob
     * as owner, sets the logged-in user for the run and clears it afterwards, and restores the
     * thread name. If another running job holds the lock, TemporaryJobException makes this return
     * without syncing. An owner key that no longer resolves aborts the run, while a null key runs
     * with a null user.
     */
    public void run() {
      String oldName = Thread.currentThread().getName();
      try {
        DefinitionBasedSyncInstance instance = lockSync(myInstanceId, myAutosyncJob);
        boolean success = false;
        SyncLogger syncLogger = null;
        try {
          User user = StructureUtil.getUserByKey(myUserKey);
          syncLogger = new SyncLogger(logger, instance, myStructureManager, true);
          if (myUserKey != null && user == null) {
            syncLogger.warn("cannot run: user", '\'' + myUserKey + '\'', "is not found");
            return;
          }
          myAuthenticationContext.setLoggedInUser(ApplicationUsers.from(user));
          Thread.currentThread().setName(oldName + " : " + syncLogger.getSyncMessagesPrefix());
          StructureSynchronizer synchronizer = instance.getSynchronizer();
          if (synchronizer.isAvailable()) {
            try {
              syncLogger.info("sync:started", this);
            } catch (Exception e) {
              // logging failures are ignored
            }
            // The buffered events reach the synchronizer wrapped in EventBasedIncrementalSyncData.
            synchronizer.sync(instance, new EventBasedIncrementalSyncData(mySyncEvents));
            success = true;
          } else {
            syncLogger.warn("cannot run: synchronizer is not available");
          }
        } finally {
          unlockSync(myInstanceId, myAutosyncJob);
          if (syncLogger != null) {
            syncLogger.infoFinished(success, this);
          }
          myAuthenticationContext.setLoggedInUser((ApplicationUser) null);
        }
      } catch (TemporaryJobException e) {
        // this synchronizer is already being run by another job
      } finally {
        Thread.currentThread().setName(oldName);
      }
    }

    @Override
    public String getModuleKey() {
      // These lock-asserting accessors are read by SynchronizersOrdering while applyPendingChanges
      // holds myLock.
      assert Thread.holdsLock(myLock);
      SynchronizerDefinition definition = myDefinitions.get(myInstanceId);
      return definition == null ? null : definition.getModuleKey();
    }

    @Override
    public long getId() {
      assert Thread.holdsLock(myLock);
      return Util.nnl(myInstanceId);
    }
  }

  /**
   * Shared base for installed and one-off instances. It holds a fixed synchronizer and parameters
   * plus a lazily created map of per-key AtomicReferences for transient state.
   */
  private static abstract class AbstractSyncInstance implements SyncInstance {

    private Map<String, AtomicReference> myTransientData;
    protected final Object myParameters;
    protected final StructureSynchronizer mySynchronizer;

    protected AbstractSyncInstance(StructureSynchronizer synchronizer, Object parameters) {
      myParameters = parameters;
      mySynchronizer = synchronizer;
    }

    @Override
    public String toString() {
      return "sync(" + getInstanceId() + "," + getSynchronizer().getDescriptor().getCompleteKey() + " on " + getStructureId() + ")";
    }

    /**
     * Creates the map and the reference on the first request for a key, so later calls with that
     * key return the same AtomicReference for this object. The data is not stored, so an instance
     * rebuilt by updateSynchronizer starts empty.
     */
    @NotNull
    public synchronized <T> AtomicReference<T> transientData(String key) {
      Map<String, AtomicReference> data = myTransientData;
      if (data == null) {
        myTransientData = data = new HashMap<String, AtomicReference>();
      }
      AtomicReference<T> r = data.get(key);
      if (r == null) {
        r = new AtomicReference<T>();
        data.put(key, r);
      }
      return r;
    }

    @Override
    public Object getParameters() {
      return myParameters;
    }

    @NotNull
    @Override
    public synchronized StructureSynchronizer getSynchronizer() {
      return mySynchronizer;
    }
  }

  /**
   * Instance backed by a stored definition. Id, structure and owner are read from the definition
   * under myLock, because updateSynchronizer changes that definition in place.
   */
  private class DefinitionBasedSyncInstance extends AbstractSyncInstance {

    private final SynchronizerDefinition myDefinition;

    public DefinitionBasedSyncInstance(StructureSynchronizer synchronizer, Object parameters, SynchronizerDefinition definition) {
      super(synchronizer, parameters);
      myDefinition = definition;
    }

    @Override
    public long getInstanceId() {
      synchronized (myLock) {
        return myDefinition.getInstanceId();
      }
    }

    @Override
    public long getStructureId() {
      synchronized (myLock) {
        return myDefinition.getStructureId();
      }
    }

    @Override
    public String getUsername() {
      return StructureUtil.getUserNameByKey(getUserKey());
    }

    @Override
    public String getUserKey() {
      synchronized (myLock) {
        return myDefinition.getUserKey();
      }
    }
  }

  /**
   * Handed to each synchronizer at start so it can report changes through JiraChangeEvent. Reports
   * are queued only while the definition exists and has autosync enabled; otherwise they are
   * dropped. Each event records the current user and the running sync id of the reporting thread.
   */
  private class SyncControllerImpl implements SyncController {
    private final long mySyncId;

    public SyncControllerImpl(long syncId) {
      mySyncId = syncId;
    }

    public void incrementalSyncRequired(long issue) {
      // A bare issue id becomes an UNKNOWN_CHANGE event for that issue.
      incrementalSyncRequired(new IssueChangeEvent(JiraChangeType.UNKNOWN_CHANGE, issue, null));
    }

    public void incrementalSyncRequired(JiraChangeEvent event) {
      if (event == null) {
        return;
      }
      final ApplicationUser user = myAuthenticationContext.getUser();
      synchronized (myLock) {
        SynchronizerDefinition definition = myDefinitions.get(mySyncId);
        if (definition == null || !definition.isAutosyncEnabled()) {
          return;
        }
        AutoSyncData data = prepareAutoSyncData(mySyncId);
        data.addEvent(new SyncEvent.Jira(ApplicationUsers.toDirectoryUser(user), ThreadLocals.getRunningSyncInstanceId(), event), myTimeEnv.getNanoTime());
      }
    }

    /**
     * True only while the current thread is between lockSync and unlockSync for this controller's
     * instance.
     */
    public boolean isThisSyncRunningInCurrentThread() {
      Long id = ThreadLocals.getRunningSyncInstanceId();
      return id != null && id == mySyncId;
    }
  }

  /**
   * Unregistered instance for resyncOnce. Its instance id is always 0, and its structure and owner
   * are fixed at creation.
   */
  private static class TemporarySyncInstance extends AbstractSyncInstance {
    private final Long myStructureId;
    private final String myUserKey;

    private TemporarySyncInstance(StructureSynchronizer synchronizer, Object parameters, Long structureId, String userKey) {
      super(synchronizer, parameters);
      myStructureId = structureId;
      myUserKey = userKey;
    }

    @Override
    public long getInstanceId() {
      return 0;
    }

    @Override
    public long getStructureId() {
      return myStructureId;
    }

    @Override
    public String getUsername() {
      return StructureUtil.getUserNameByKey(myUserKey);
    }

    @Override
    public String getUserKey() {
      return myUserKey;
    }
  }

  /**
   * count holds the cycles since the last admin mail. Both timestamps use System.nanoTime values
   * and start at 0.
   */
  private static class CycleStats {
    public int count;
    public long lastOwnerMailNanos;
    public long lastAdminMailNanos;
  }
}
