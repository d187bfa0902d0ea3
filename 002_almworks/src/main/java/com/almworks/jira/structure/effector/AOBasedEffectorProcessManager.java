/*
 * Runs effector processes from validation to applying and undo, keeping each process as a
 * persisted record paired with a process handle that shows its progress. A start call checks
 * permissions, creates the handle and the record, and queues a calculate job (instance-based or
 * one-off) that builds a preview; confirm then moves a calculated process to the applying queue,
 * which a periodically scheduled ApplyJob drains. Undo skips calculation: it builds a preview from
 * the stored undo effects of a finished process and queues it for applying at once.
 * ProgressTracker is shared by the calculate and apply jobs and the pinger, and copies job
 * progress onto the handles. On start, the Starter cancels this node's still-calculating
 * processes, starts pinging, acquires the cluster flag on Data Center and schedules the apply job;
 * stopping undoes these steps in reverse order.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureUserKeyChangeHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.effector.process.EffectorProcess.Status;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.permissions.CoreAppPermissions;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cluster.ClusterExclusiveWorkNodeFlag;
import com.almworks.jira.structure.effectprovider.WarningEffectProvider;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.perfstats.observers.EffectObserver;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.progress.ProgressImpl;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.almworks.structure.commons.lucene.ReindexLocker;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedEffectorProcessManager extends LifecycleAwareComponent
    implements EffectorProcessManager, StructureUserKeyChangeHandler
{
  private static final Logger log = LoggerFactory.getLogger(AOBasedEffectorProcessManager.class);

  /**
   * Only processes in these statuses can be undone; startUndoProcess rejects any other, for
   * example a process still CALCULATED or PENDING.
   */
  private static final EnumSet<EffectorProcess.Status> UNDO_ALLOWED =
      EnumSet.of(Status.COMPLETED, Status.COMPLETED_WITH_ERRORS, Status.APPLY_INTERRUPTED, Status.APPLY_STOPPED);

  /**
   * Intervals in milliseconds, each overridable by a JVM system property. The apply interval is
   * both the initial delay and the period of the ApplyJob schedule, the update interval is how
   * often the pinger calls ProgressTracker.ping, and the stop timeout bounds how long
   * stopComponent waits for the apply job.
   */
  private final long myApplyInterval = Long.getLong("structure.effector.apply.interval", 2000L);
  private final long myUpdateInterval = Long.getLong("structure.effector.update.interval", 3000L);
  private final long myStopApplyJobTimeout = Long.getLong("structure.effector.stopApplyJobTimeout", 10000L);

  private final StructureJobManager myJobManager;
  private final ExtensionService myExtensionService;
  private final StructurePluginHelper myPluginHelper;
  private final StructureManager myStructureManager;
  private final ProcessHandleManager myProcessHandleManager;
  private final EffectorProcessIO myEffectorProcessIO;
  private final AOHelper myAOHelper;
  private final ReindexLocker myReindexLocker;
  private final ForestService myForestService;
  private final StructureAttributeService myAttributeService;
  private final RowManager myRowManager;
  private final Pinger myPinger;
  private final EffectObserver myEffectObserver;
  private final StructureStatisticsManager myStatisticsManager;
  private final StructureLifecycle myStructureLifecycle;

  private final ProgressTracker myProgressTracker;
  private final ApplyJob myApplyJob;
  private final Starter myStarter;
  private final ClusterExclusiveWorkNodeFlag myClusterLock;
  /**
   * Id of the scheduled apply job; 0 means nothing is scheduled, which stopComponent checks before
   * cancelling. Volatile because the Starter sets it and stopComponent reads and clears it,
   * possibly on other threads.
   */
  private volatile long myApplyJobId = 0;

  public AOBasedEffectorProcessManager(StructureJobManager jobManager, ExtensionService extensionService,
      StructurePluginHelper pluginHelper, StructureManager structureManager, ProcessHandleManager processHandleManager,
      EffectorProcessIO effectorProcessIO, AOHelper aoHelper, ReindexLocker reindexLocker,
      ForestService forestService, StructureAttributeService attributeService, RowManager rowManager,
      Pinger pinger, EffectObserver effectObserver, StructureStatisticsManager statisticsManager,
      ClusterManager clusterManager, StructureDatabaseProvider dbProvider, StructureLifecycle structureLifecycle)
  {
    myJobManager = jobManager;
    myExtensionService = extensionService;
    myPluginHelper = pluginHelper;
    myStructureManager = structureManager;
    myProcessHandleManager = processHandleManager;
    myForestService = forestService;
    myAttributeService = attributeService;
    myRowManager = rowManager;
    myPinger = pinger;
    myEffectorProcessIO = effectorProcessIO;
    myAOHelper = aoHelper;
    myReindexLocker = reindexLocker;
    myEffectObserver = effectObserver;
    myStatisticsManager = statisticsManager;
    myStructureLifecycle = structureLifecycle;

    myProgressTracker = new ProgressTracker();
    // The cluster-wide flag exists only on Data Center and is null otherwise; each use checks for
    // null. It is passed into the ApplyJob, so it must be assigned before createApplyJob runs on
    // the next line.
    myClusterLock = CommonUtil.isDataCenter() ? new ClusterExclusiveWorkNodeFlag("effector", clusterManager, aoHelper, dbProvider) : null;
    // createApplyJob reads the fields assigned above, so this call must stay after them.
    myApplyJob = createApplyJob();
    myStarter = new Starter("Structure-Effector-Process-Manager") {
      @Override
      protected void doStart()
      {
        // Startup is skipped entirely if the component has already been stopped. Otherwise
        // processes that this node still has marked as calculating are cancelled, and their count
        // is recorded as a statistic.
        if (!AOBasedEffectorProcessManager.this.isStopped()) {
          int cleaned = myEffectorProcessIO.cancelAllCalculatingProcesses(CommonUtil.nodeId());
          myStatisticsManager.addTotalCountAsync("effectors.processes.rollback.prepare", cleaned);

          // Progress tracking is registered with the pinger before the apply job is scheduled, so
          // processes applied from the first run onward get their handles updated.
          myPinger.ping(myProgressTracker, myUpdateInterval);
          try {
            if (myClusterLock != null) myClusterLock.initAndTryToAcquire();
            // A scheduling failure is only logged and the component keeps running: calculation and
            // previews still work, but confirmed processes stay in the applying queue.
            myApplyJobId = myJobManager.schedule(myApplyInterval, myApplyInterval, myApplyJob);
          } catch (StructureJobException e) {
            log.error(this + " failed to schedule apply job, effectors applying will not work!", e);
          }
        }
      }
    };

    // Registered once, in the constructor; each report gives the counts of installed effectors and
    // effect providers.
    myStatisticsManager.addStatisticSource(this::getInstalledEffectorsStats);
  }

  @Override
  public void validateStartProcess(@NotNull List<EffectorInstance> effectorInstances, long structureId)
      throws StructureException
  {
    // Runs the same checks as startProcess for the current user but creates nothing, so a caller
    // can fail early.
    checkInstanceRunPermissions(effectorInstances, structureId, StructureAuth.getUser());
  }

  @Override
  public void validateStartProcess(@NotNull String moduleKey, @NotNull Map<String, Object> parameters,
      @NotNull ForestSpec forestSpec) throws StructureException
  {
    checkOneOffRunPermissions(moduleKey, forestSpec, StructureAuth.getUser());
  }

  @Override
  public long startProcess(@NotNull List<EffectorInstance> effectorInstances, long structureId, boolean requiresConfirmation)
      throws StructureException
  {
    ApplicationUser user = StructureAuth.getUser();
    // Order matters: permissions are checked before any handle or record exists, and the record is
    // created with the handle id so later calls can find the handle from the process.
    checkInstanceRunPermissions(effectorInstances, structureId, user);

    // These keys are stored with the process; startUndoProcess later copies "structureId" into the
    // undo process parameters.
    Map<String, Object> processParams = ImmutableMap.of(
        "structureId", structureId,
        "effectorInstances", effectorInstances);

    ProcessHandle handle = createNewHandle(user);
    EffectorProcess process = myEffectorProcessIO.createNew(processParams, user, handle.getId());
    // If queueing the calculate job fails, GENERIC_ERROR is thrown after the record and handle
    // have already been created.
    enqueueInstance(process, requiresConfirmation);
    myStatisticsManager.addTotalCountAsync("effectors.start.instance");
    myStatisticsManager.addUniqueUserCountAsync("effectors.users");
    return process.getId();
  }

  @Override
  public long startProcess(@NotNull String moduleKey, @NotNull Map<String, Object> parameters, @NotNull ForestSpec forestSpec,
      boolean requiresConfirmation) throws StructureException
  {
    ApplicationUser user = StructureAuth.getUser();
    checkOneOffRunPermissions(moduleKey, forestSpec, user);

    // For one-off runs the forest spec is stored under "oneOffForestSpec", which an undo of this
    // process copies over.
    Map<String, Object> processParams = ImmutableMap.of(
        "oneOffEffectorModuleKey", moduleKey,
        "oneOffParams", parameters,
        "oneOffForestSpec", forestSpec);

    ProcessHandle handle = createNewHandle(user);
    EffectorProcess process = myEffectorProcessIO.createNew(processParams, user, handle.getId());
    enqueueOneOff(process, requiresConfirmation);
    myStatisticsManager.addTotalCountAsync("effectors.start.oneOff");
    myStatisticsManager.addUniqueUserCountAsync("effectors.users");
    return process.getId();
  }

  @Override
  public long startUndoProcess(long processId, @Nullable Collection<Integer> recordIndexes) throws StructureException {
    ApplicationUser user = StructureAuth.getUser();
    // Undo needs only the global execute permission. Access to the original process is enforced by
    // getProcess, so only its owner, an admin or an overridden security context can revert it.
    checkExecutionPermissions(user);

    EffectorProcess process = getProcess(processId);
    if (!UNDO_ALLOWED.contains(process.getStatus())) {
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.effector.process.error.undo-unfinished", processId);
    }

    // An empty selection is rejected. However, records whose undo effect is null are skipped
    // below, so the preview can still end up with fewer effects than the selected records.
    List<EffectRecord> records = getEffectRecords(processId, recordIndexes);
    if (records.isEmpty()) throw StructureErrors.INVALID_PARAMETER
        .withLocalizedMessage("s.effector.process.error.no-undo-records", processId);

    EffectorPreviewImpl preview = new EffectorPreviewImpl();
    for (EffectRecord record: records) {
      if (record.getUndoEffect() != null) preview.addEffect(record.getUndoEffect());
    }

    ProcessHandle handle = createNewHandle(user);
    ImmutableMap.Builder<String, Object> undoParams = ImmutableMap.builder();
    undoParams.put("revertedProcessId", processId);

    // Only the keys present in the reverted process carry over, so an undo of an instance run gets
    // structureId and an undo of a one-off run gets oneOffForestSpec.
    Map<String, Object> revertedProcessParams = ((EffectorProcessImpl) process).getParameters();
    copyIfNotNull(undoParams, revertedProcessParams, "structureId");
    copyIfNotNull(undoParams, revertedProcessParams, "oneOffForestSpec");

    EffectorProcess undoProcess = myEffectorProcessIO.createNew(undoParams.build(), user, handle.getId());
    // The preview is stored while the new process is PENDING, and the process then goes straight
    // to the applying queue; no calculate job or confirmation is involved. checkResult turns a
    // false return from either step into GENERIC_ERROR.
    checkResult(myEffectorProcessIO.updatePreview(undoProcess.getId(), preview, Status.PENDING));
    checkResult(myEffectorProcessIO.toApplyingQueue(undoProcess.getId(), Status.PENDING));
    myStatisticsManager.addTotalCountAsync("effectors.start.undo");
    myStatisticsManager.addUniqueUserCountAsync("effectors.users");
    return undoProcess.getId();
  }

  /**
   * Error records are always excluded. Null indexes select every remaining record; otherwise
   * records are matched by preview index, duplicate indexes collapse in the set, and unknown
   * indexes match nothing. Example: indexes [0, 2, 2] over records with preview indexes 0, 1 and
   * 2, where 2 is an error, yields only record 0.
   */
  private List<EffectRecord> getEffectRecords(long processId, @Nullable Collection<Integer> recordIndexes) {
    List<EffectRecord> allRecords = myEffectorProcessIO.getEffectRecords(processId);
    Predicate<EffectRecord> predicate;
    if (recordIndexes == null) {
      predicate = r -> !r.isError();
    } else {
      Set<Integer> indexesSet = new HashSet<>(recordIndexes);
      predicate = r -> !r.isError() && indexesSet.contains(r.getPreviewIndex());
    }
    return allRecords.stream()
        .filter(predicate)
        .collect(Collectors.toList());
  }

  /**
   * Copies the key only when the source map contains it, so the undo parameters never gain a key
   * the reverted process lacked.
   */
  private void copyIfNotNull(ImmutableMap.Builder<String, Object> undoParams, Map<String, Object> processParams, String key)
  {
    if (processParams.containsKey(key)) undoParams.put(key, processParams.get(key));
  }

  private void checkExecutionPermissions(ApplicationUser user) throws StructureException {
    // Either an overridden security context or the EXECUTE_EFFECTORS app permission is enough;
    // otherwise EFFECTOR_EXECUTION_DENIED is thrown.
    if (StructureAuth.isSecurityOverridden() || myPluginHelper.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS, user)) return;
    throw StructureErrors.EFFECTOR_EXECUTION_DENIED
        .withLocalizedMessage("s.effector.process.error.no-global-permissions");
  }

  private void checkEffectorModuleKey(@NotNull String moduleKey) throws StructureException {
    // The module key must resolve to an effector that is currently installed; otherwise
    // INVALID_PARAMETER names the key.
    ExtensionService.StructureEffectors effectors = myExtensionService.getStructureEffectors();
    if (effectors.getEffector(moduleKey) != null) return;
    throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.effector.process.error.effector-not-supported", moduleKey);
  }

  private void checkInstanceRunPermissions(@NotNull List<EffectorInstance> instances, long mainStrId, ApplicationUser user)
      throws StructureException
  {
    // The global permission is checked first, then each instance in order; the first failing
    // instance ends the check with its specific error.
    checkExecutionPermissions(user);

    if (instances.isEmpty()) {
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.effector.process.error.no-instances");
    }

    for (EffectorInstance ei: instances) {
      checkEffectorModuleKey(ei.getModuleKey());

      Long owningStrId = ei.getOwningStructure();
      if (owningStrId == null) {
        throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.effector.process.error.no-owning-structure", ei.getId());
      }
      if (!myStructureManager.isAccessible(owningStrId, PermissionLevel.VIEW)) {
        throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(owningStrId).withoutMessage();
      }

      // owningStrId is unboxed here, so the ids compare numerically. Example: with main structure
      // 10, an instance owned by 10 passes, while one owned by 12 also needs
      // EXECUTE_EFFECTORS_ON_QUERIES.
      if (!StructureAuth.isSecurityOverridden() &&
          owningStrId != mainStrId &&
          !myPluginHelper.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, user))
      {
        throw StructureErrors.EFFECTOR_EXECUTION_DENIED
            .withLocalizedMessage("s.effector.process.error.no-query-permissions.substructure");
      }
    }
  }

  private void checkOneOffRunPermissions(@NotNull String moduleKey, @NotNull ForestSpec forestspec, ApplicationUser user)
      throws StructureException
  {
    checkExecutionPermissions(user);

    // One-off runs always need the query permission as well, unless security is overridden,
    // because they are not tied to an instance of the main structure.
    if (!StructureAuth.isSecurityOverridden() &&
        !myPluginHelper.isAllowed(CoreAppPermissions.EXECUTE_EFFECTORS_ON_QUERIES, user))
    {
      throw StructureErrors.EFFECTOR_EXECUTION_DENIED
          .withLocalizedMessage("s.effector.process.error.no-query-permissions");
    }

    checkEffectorModuleKey(moduleKey);

    // A forest spec with no structure id skips the structure visibility check.
    Long structureId = forestspec.getStructureId();
    if (structureId != null && !myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      throw StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    }
  }

  private ProcessHandle createNewHandle(ApplicationUser user) {
    // Every new handle starts with no activity and 0% before any job sees it.
    ProcessHandle handle = myProcessHandleManager.createNew(user, null);
    handle.setProgress(null, 0);
    return handle;
  }

  private void enqueueInstance(EffectorProcess process, boolean requiresConfirmation)
      throws StructureException
  {
    enqueue0(createInstanceJob(process, requiresConfirmation));
  }

  private void enqueueOneOff(EffectorProcess process, boolean requiresConfirmation)
      throws StructureException
  {
    enqueue0(createOneOffJob(process, requiresConfirmation));
  }

  /**
   * Calculate jobs run through the job manager's "effector" queue; a refusal to accept the job
   * becomes GENERIC_ERROR with the cause kept.
   */
  private void enqueue0(CalculateJob job) throws StructureException
  {
    try {
      myJobManager.execute(job, "effector");
    } catch (StructureJobException e) {
      throw StructureErrors.GENERIC_ERROR.causedBy(e)
          .withLocalizedMessage("s.effector.process.error.start-failed");
    }
  }

  @VisibleForTesting
  CalculateJob createInstanceJob(@NotNull EffectorProcess process, boolean requiresConfirmation)
  {
    // Instance and one-off jobs get the same collaborators, including the shared ProgressTracker,
    // and differ only in the job class, which decides how the stored parameters are read.
    return new InstanceCalculateJob(myAttributeService, myRowManager, myExtensionService, myForestService, myProcessHandleManager,
        myEffectorProcessIO, myProgressTracker, myEffectObserver, myStatisticsManager,
        process, requiresConfirmation);
  }

  @VisibleForTesting
  CalculateJob createOneOffJob(@NotNull EffectorProcess process, boolean requiresConfirmation)
  {
    return new OneOffCalculateJob(myAttributeService, myRowManager, myExtensionService, myForestService, myProcessHandleManager,
        myEffectorProcessIO, myProgressTracker, myEffectObserver, myStatisticsManager,
        process, requiresConfirmation);
  }

  @VisibleForTesting
  ApplyJob createApplyJob() {
    // The plugin-running check is passed as a method reference, so the job can evaluate it on each
    // run.
    return new ApplyJob(myAOHelper, myReindexLocker, myClusterLock, myProcessHandleManager,
        myEffectorProcessIO, myExtensionService, myEffectObserver, myProgressTracker, myStatisticsManager,
        myStructureLifecycle::isPluginRunning);
  }

  @VisibleForTesting
  void ping(long now) {
    // Lets tests drive progress updates directly without the pinger.
    myProgressTracker.ping(now);
  }

  @Override
  @NotNull
  public EffectorProcess getProcess(long processId) throws StructureException {
    // A missing process and an inaccessible one both produce ENTITY_NOT_EXISTS_OR_INACCESSIBLE, so
    // callers cannot tell them apart.
    EffectorProcess process = myEffectorProcessIO.getProcess(processId);
    checkProcessPermissions(process);
    return process;
  }

  private void checkProcessPermissions(EffectorProcess process) throws StructureException {
    ApplicationUser user = StructureAuth.getUser();
    // Access is granted under an overridden security context, to admins, or to the user whose key
    // matches the one stored on the process.
    if (process == null ||
        ! (StructureAuth.isSecurityOverridden() ||
            myPluginHelper.isAdmin(user) ||
            Objects.equals(process.getUserKey(), StructureUtil.getUserKey(user))))
    {
      throw InternalErrors.ENTITY_NOT_EXISTS_OR_INACCESSIBLE
          .withLocalizedMessage("s.effector.process.error.no-process");
    }
  }

  @Override
  @NotNull
  public List<EffectRecord> getEffectRecords(long processId) throws StructureException {
    // Checks permissions: admins can view any process log, users can only view their own
    getProcess(processId);
    return myEffectorProcessIO.getEffectRecords(processId);
  }

  @NotNull
  @Override
  public List<EffectorProcess> findProcesses(@Nullable ApplicationUser user, @Nullable Status status,
      @Nullable Long structureId)
  {
    // No permission check is made here; the user is turned into a key with JiraFunc.USER_KEY, and
    // the query, including the anonymize lookup, goes straight to the IO layer.
    return myEffectorProcessIO.findProcesses(JiraFunc.USER_KEY.apply(user), status, structureId);
  }

  @NotNull
  @Override
  public List<EffectorProcess> getRunningProcessesForUser(@NotNull ApplicationUser user)
  {
    return myEffectorProcessIO.getRunningProcessesForUser(user);
  }

  @Override
  public void confirm(long processId) throws StructureException {
    // A false result means the process was completed because its preview held only warnings, so
    // nothing is queued.
    if (!checkConfirmedProcess(processId)) return;

    EffectorProcess process = getProcess(processId);
    // The handle is reset to PENDING with 0% before the status moves from CALCULATED to the
    // applying queue.
    resetProcessHandle(process.getProcessHandleId());
    confirm0(processId);
  }

  @Deprecated
  public void confirm(long processId, @Nullable Collection<Integer> effectIndexes) throws StructureException {
    // The whole preview is validated first; when indexes are given, the preview is then narrowed.
    // Example: preview [warning, real] with indexes [0] passes the first check, but the narrowed
    // preview [warning] is all warnings, so the process is completed and nothing is applied.
    if (!checkConfirmedProcess(processId)) return;

    EffectorProcess process = getProcess(processId);

    if (effectIndexes != null) {
      // Update preview with only chosen effects for applying
      EffectorPreview preview = Objects.requireNonNull(process.getEffectorPreview());
      List<StoredEffect> effectsForApplying = getEffectsByIndexes(preview.getPreviewEffects(), effectIndexes);
      if (effectsForApplying.isEmpty()) throw StructureErrors.INVALID_PARAMETER
          .withLocalizedMessage("s.effector.process.error.confirm.no-preview-effects", processId);
      EffectorPreviewImpl previewForApplying = new EffectorPreviewImpl(effectsForApplying);
      checkResult(myEffectorProcessIO.updatePreview(processId, previewForApplying, Status.CALCULATED));

      if (!checkAllEffectsWarnings(processId, effectsForApplying)) return;
    }

    resetProcessHandle(process.getProcessHandleId());
    confirm0(processId);
  }

  private void confirm0(long processId) throws StructureException {
    // The move succeeds only if the process is still CALCULATED; a false result, for example after
    // a concurrent confirm or delete, becomes GENERIC_ERROR.
    boolean result = myEffectorProcessIO.toApplyingQueue(processId, Status.CALCULATED);
    if (!result) throw StructureErrors.GENERIC_ERROR
        .withLocalizedMessage("s.effector.process.error.confirm-failed", processId);
  }

  // Returns true if process needs further confirmation
  private boolean checkConfirmedProcess(long processId) throws StructureException {
    // Throws unless the process is CALCULATED and has a non-empty preview, then leaves the final
    // decision to the warnings check.
    EffectorProcess process = getProcess(processId);
    if (process.getStatus() != Status.CALCULATED) throw StructureErrors.INVALID_PARAMETER
        .withLocalizedMessage("s.effector.process.error.confirm.wrong-status", processId);

    EffectorPreview preview = process.getEffectorPreview();
    if (preview == null) throw StructureErrors.INVALID_PARAMETER
        .withMessage(String.format("No preview found for effector process #%s", processId));

    List<StoredEffect> effectsForApplying = preview.getPreviewEffects();
    if (effectsForApplying.isEmpty()) throw StructureErrors.INVALID_PARAMETER
        .withLocalizedMessage("s.effector.process.error.confirm.no-preview-effects", processId);

    return checkAllEffectsWarnings(processId, effectsForApplying);
  }

  // Returns true if available effects are not all warnings
  private boolean checkAllEffectsWarnings(long processId, List<StoredEffect> effects) throws StructureException {
    // allMatch is true for an empty list, but every caller rejects an empty effect list before
    // calling this.
    boolean warningsOnly = effects.stream().allMatch(WarningEffectProvider::isWarning);
    if (warningsOnly) {
      log.info("Process #{} preview has only warning effects. Finishing process...", processId);
      checkResult(myEffectorProcessIO.complete(processId));
    }
    return !warningsOnly;
  }

  /**
   * The result follows the order of indexes, keeps duplicates and drops negative or out-of-range
   * values. Example: with 3 effects and indexes [2, 5, 0, 2], the result is [e2, e0, e2].
   */
  private List<StoredEffect> getEffectsByIndexes(@NotNull List<StoredEffect> effects, @NotNull Collection<Integer> indexes) {
    return indexes.stream()
        .filter(idx -> idx >= 0 && idx < effects.size())
        .map(effects::get)
        .collect(Collectors.toList());
  }

  private void resetProcessHandle(long handleId) {
    // A handle id with no handle fails in Util.requireNonNull before any change is made.
    ProcessHandle handle = (ProcessHandle) myProcessHandleManager.getUIController(handleId);
    Util.requireNonNull(handle, "process handle");
    handle.setProgress(null, 0);
    handle.setStatus(ProcessStatus.PENDING);
  }

  private void checkResult(boolean result) throws StructureException {
    if (!result) throw StructureErrors.GENERIC_ERROR
        .withLocalizedMessage("s.effector.process.error.status-update-failed");
  }

  @Override
  public void cancel(long processId) throws StructureException
  {
    EffectorProcess process = getProcess(processId);
    long handleId = process.getProcessHandleId();
    // Cancelling only marks the handle. ProgressTracker.ping then forwards the cancellation to the
    // running job's progress, and startTracking does the same for a job that has not started yet.
    ProcessInfo info = myProcessHandleManager.getInfo(handleId);
    if (info == null) {
      String message = String.format("Failed to cancel process #%s. Cannot find process handle #%s", processId, handleId);
      throw StructureErrors.GENERIC_ERROR.withMessage(message);
    }
    log.info("Cancelling process #{}...", processId);
    info.cancel();
  }

  @Override
  public void acknowledgeFinished(long processId) throws StructureException {
    // check right permissions
    getProcess(processId);
    boolean result = myEffectorProcessIO.acknowledge(processId);
    if (!result) throw StructureErrors.GENERIC_ERROR.withLocalizedMessage(
        "s.effector.process.error.acknowledge-finished.failed", processId);
  }

  @Override
  public void deleteCalculated(long processId) throws StructureException {
    // check right permissions
    getProcess(processId);
    // The IO layer decides whether the process is in a deletable state; a false return becomes
    // GENERIC_ERROR.
    boolean result = myEffectorProcessIO.deleteCalculated(processId);
    if (!result) throw StructureErrors.GENERIC_ERROR.withLocalizedMessage(
        "s.effector.process.error.delete-calculated.failed", processId);
  }

  @Override
  public void resumeInterrupted(long processId) throws StructureException
  {
    // check right permissions
    getProcess(processId);
    // As with delete, the IO layer checks the status, and a false return is reported as a failed
    // resume.
    boolean result = myEffectorProcessIO.resumeInterrupted(processId);
    if (!result) throw StructureErrors.GENERIC_ERROR
        .withLocalizedMessage("s.effector.process.error.resume-interrupted.failed", processId);
  }

  @Override
  protected void check() {
    // Both check and startComponent call myStarter.start; doStart itself returns early once the
    // component is stopped.
    super.check();
    myStarter.start();
  }

  @Override
  protected void startComponent() {
    myStarter.start();
  }

  @Override
  protected void stopComponent() {
    log.info("{} is stopping", this);
    // Cancelling the schedule first stops new apply runs from starting, and the id is reset so a
    // later stop does not cancel it again.
    long jobId = myApplyJobId;
    if (jobId != 0) {
      myJobManager.cancel(jobId);
      myApplyJobId = 0;
    }
    // wait for the apply job before shutting down the progress tracker
    try {
      // Waits up to the timeout for a running apply job. Shutting the tracker down afterwards
      // cancels every tracked handle, so it must not happen while the apply job is still reporting
      // progress.
      boolean syncJobShutDown = myApplyJob.shutdown(myStopApplyJobTimeout);
      if (!syncJobShutDown)
        log.warn(this + " waiting for apply job timed out (" + myStopApplyJobTimeout + "ms)");
      myProgressTracker.shutdown();
    } catch (InterruptedException e) {
      // When interrupted, the interrupt flag is restored and the tracker shutdown is skipped, but
      // the cluster flag below is still released.
      Thread.currentThread().interrupt();
    }
    if (myClusterLock != null) {
      myClusterLock.tryToRelease();
    }
    log.info("{} has stopped", this);
  }

  private Map<String, Double> getInstalledEffectorsStats() {
    // Values are doubles because the statistics source returns numeric metrics keyed by name.
    return ImmutableMap.of(
        "effectors.extensions.installed.effectors", (double) myExtensionService.getStructureEffectors().getCount(),
        "effectors.extensions.installed.effectProviders", (double) myExtensionService.getStructureEffectProviders().getCount()
    );
  }

  @Override
  public List<StructureAnonymizeEntity> getAnonymizeEntities(@NotNull ApplicationUser user) {
    // All of the user's processes in any status and structure count, and they are reported as one
    // entity carrying the total.
    List<EffectorProcess> processes = findProcesses(user, null, null);
    if (processes.isEmpty()) {
      return Collections.emptyList();
    }
    StructureAnonymizeEntity entity = new StructureAnonymizeEntity("s.anonymize.effector-processes.description", processes.size());
    return Collections.singletonList(entity);
  }

  @Override
  @NotNull
  public ServiceResult changeUserKey(@NotNull String oldUserKey, @NotNull String newUserKey) {
    // Failures are logged and added to the result's error collection instead of being thrown, so
    // the caller reads the outcome from the ServiceResult.
    ServiceResultImpl result = new ServiceResultImpl(new SimpleErrorCollection());
    try {
      myEffectorProcessIO.changeProcessesUserKey(oldUserKey, newUserKey);
    } catch (Exception e) {
      log.error("Failed to change effector processes user key", e);
      result.getErrorCollection().addErrorMessage(myPluginHelper.getI18n().getText("s.anonymize.effector-processes.failed"));
    }
    return result;
  }

  /**
   * Shared between the jobs, which call startTracking and stopTracking, and the pinger, which
   * calls ping; the concurrent map lets these threads add, remove and iterate entries safely.
   */
  public static class ProgressTracker implements Pinger.Pingable {
    // processId -> (handle, progress)
    private final Map<Long, Pair<ProcessHandle, ProgressImpl>> myProcessProgressMap;
    /**
     * Cleared by shutdown; ping returns false from then on.
     */
    private volatile boolean myAlive = true;

    ProgressTracker() {
      myProcessProgressMap = new ConcurrentHashMap<>();
    }

    public void startTracking(long processId, ProcessHandle handle, ProgressImpl progress) {
      // A handle cancelled before tracking starts cancels the progress at once, so the job sees
      // the cancellation on its first check. put replaces any earlier entry for the same process
      // id.
      if (handle.isCancelled()) progress.cancel();
      handle.setProgress(null, 0);
      handle.setStatus(ProcessStatus.RUNNING);
      myProcessProgressMap.put(processId, Pair.of(handle, progress));
    }

    public void stopTracking(long processId, ProcessStatus handleStatus) {
      // Removal happens even when handleStatus is null, but then the handle and progress are left
      // as they are. Example: stopTracking(7, FINISHED) completes the progress, sets the handle to
      // 100% and FINISHED; any other status sets 0%.
      Pair<ProcessHandle, ProgressImpl> pair = myProcessProgressMap.remove(processId);
      if (pair != null && handleStatus != null) {
        int percents = handleStatus == ProcessStatus.FINISHED ? 100 : 0;
        pair.getRight().complete();
        pair.getLeft().setProgress(null, percents);
        pair.getLeft().setStatus(handleStatus);
      }
    }

    @Override
    public synchronized boolean ping(long now) {
      if (!myAlive) return false;
      myProcessProgressMap.values().forEach(p -> {
        ProgressImpl progress = p.getRight();
        ProcessHandle processHandle = p.getLeft();
        if (processHandle.isCancelled()) progress.cancel();
        processHandle.setProgress(progress.getActivity(), Math.max(progress.getPercentComplete(), 0));
      });
      return true;
    }

    private void shutdown() {
      // Setting the flag first stops later pings; every tracked handle is then cancelled, while
      // the entries themselves stay in the map.
      myAlive = false;
      myProcessProgressMap.values().forEach(p -> p.getLeft().cancel());
    }
  }
}
