/*
 * Runs as an exclusive cluster job that rolls back unfinished processes, then polls one effector
 * process from the applying queue and applies its stored preview effects as the process owner.
 * doJobLocked drives each pass. startApplying resolves the user and UI handle and seeds progress
 * from effect records saved earlier, so a resumed process skips indexes it already handled.
 * applyEffects then walks the preview in order, asking applyEffect for one record per effect and
 * saving each. The final status picks how EffectorProcessIO closes the process and is reported to
 * the observer handle and statistics; plugin-operational checks between steps turn a shutdown into
 * StructureStoppedException instead of an effect error.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.cluster.ClusterExclusiveWorkNodeFlag;
import com.almworks.jira.structure.cluster.ExclusiveClusterJob;
import com.almworks.jira.structure.effectprovider.WarningEffectProvider;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perfstats.observers.EffectObserver;
import com.almworks.jira.structure.perfstats.observers.EffectObserver.EffectHandle;
import com.almworks.jira.structure.perfstats.observers.EffectObserver.EffectHandleStatus;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.progress.ProgressImpl;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lucene.ReindexLocker;
import com.almworks.structure.commons.platform.Cache;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seeks applying queue and applies effects collected for a process, one effect at a time.
 */
class ApplyJob extends ExclusiveClusterJob {
  private static final Logger log = LoggerFactory.getLogger(ApplyJob.class);

  private final ProcessHandleManager myProcessHandleManager;
  private final EffectorProcessIO myEffectorProcessIO;
  private final ExtensionService myExtensionService;
  private final AOBasedEffectorProcessManager.ProgressTracker myProgressTracker;
  private final EffectObserver myEffectObserver;
  private final StructureStatisticsManager myStatisticsManager;
  /**
   * Polled by checkPluginOperational; a false value means work must stop, and that check runs in
   * check() and around every effect.
   */
  private final BooleanSupplier myPluginOperational;

  public ApplyJob(AOHelper aoHelper, ReindexLocker reindexLocker,
    @Nullable ClusterExclusiveWorkNodeFlag workNodeFlag, ProcessHandleManager processHandleManager,
    EffectorProcessIO effectorProcessIO, ExtensionService extensionService, EffectObserver effectObserver,
    AOBasedEffectorProcessManager.ProgressTracker progressTracker, StructureStatisticsManager statisticsManager, BooleanSupplier pluginOperational)
  {
    super(aoHelper, reindexLocker, workNodeFlag);
    myProcessHandleManager = processHandleManager;
    myEffectorProcessIO = effectorProcessIO;
    myExtensionService = extensionService;
    myProgressTracker = progressTracker;
    myEffectObserver = effectObserver;
    myStatisticsManager = statisticsManager;
    myPluginOperational = pluginOperational;
  }

  private void checkPluginOperational() {
    if (!myPluginOperational.getAsBoolean()) {
      throw new StructureStoppedException("ApplyJob");
    }
  }

  @Override
  public void check() {
    checkPluginOperational();
  }

  @Override
  public void doJobLocked() throws StructureStoppedException {
    // Rollback runs on every pass before polling, so it happens even when nothing is waiting to be
    // applied; the count it returns goes to statistics.
    int cleaned = myEffectorProcessIO.rollbackUnfinishedProcesses(!isJustStarted());
    myStatisticsManager.addTotalCountAsync("effectors.processes.rollback.apply", cleaned);
    EffectorProcess process = pollApplyProcess();
    if (process == null) {
      return; // nothing to apply
    }
    // Set only on StructureStoppedException. Progress tracking then ends with a null status rather
    // than FINISHED, and the process status is left as it is.
    boolean stopped = false;
    try {
      startApplying(process);
    } catch (StructureStoppedException e) {
      stopped = true;
    } catch (Exception | LinkageError e) {
      log.warn("Applying effects for a process #{} was failed", process.getId(), e);
      myEffectorProcessIO.completeWithErrors(process.getId());
    } finally {
      myProgressTracker.stopTracking(process.getId(), stopped? null : ProcessStatus.FINISHED);
    }
  }

  private void startApplying(EffectorProcess process) throws StructureException {
    // applyEffects and the progress size below both read the preview, so a process without one
    // fails here before any tracking starts.
    Util.requireNonNull(process.getEffectorPreview(), "effector preview");
    ApplicationUser user = StructureUtil.getUserByKey(process.getUserKey());
    if (user == null) {
      // The thrown StructureException reaches doJobLocked's generic catch, so a missing owner
      // completes the process with errors.
      throw InternalErrors.USER_NOT_EXISTS_OR_INACCESIBLE.withMessage(String.format("User '%s' doesn't exist", process.getUserKey()));
    }
    EffectObserver.EffectHandle palHandle = myEffectObserver.createApplicationHandle(process);

    ProcessHandle handle = getProcessHandle(process.getProcessHandleId());

    // Records come from earlier passes over this process. hadErrors carries their errors forward,
    // so the final status is FAILED even if every remaining effect succeeds.
    List<EffectRecord> records = myEffectorProcessIO.getEffectRecords(process.getId());
    boolean hadErrors = records.stream().anyMatch(EffectRecord::isError);
    Set<Integer> processedIndexes = records.stream().map(EffectRecord::getPreviewIndex).collect(Collectors.toSet());

    ProgressImpl progress = new ProgressImpl();
    // try to use count of effects without warnings as a progress initial state
    int previewSize = (int) process.getEffectorPreview().getPreviewEffects().stream().filter(e -> !WarningEffectProvider.isWarning(e)).count();
    progress.initialize(previewSize);
    progress.increment(processedIndexes.size());

    myProgressTracker.startTracking(process.getId(), handle, progress);

    // Effects are applied with the process owner's identity, not with the identity of the job's
    // thread.
    StructureAuth.sudo(user, false, new CallableE<Void, RuntimeException>() {
      @Override
      public Void call() throws RuntimeException {
        EffectHandleStatus handleStatus = applyEffects(process, processedIndexes, progress, palHandle, hadErrors);
        myStatisticsManager.addTotalCountAsync(resultToStatEntry(handleStatus));
        // STOPPED cancels applying, FAILED completes with errors, and anything else completes
        // normally; the observer handle is resolved only after the status is stored.
        if (handleStatus == EffectHandleStatus.STOPPED) {
          myEffectorProcessIO.cancelApplying(process.getId());
        } else if (handleStatus == EffectHandleStatus.FAILED) {
          myEffectorProcessIO.completeWithErrors(process.getId());
        } else {
          myEffectorProcessIO.complete(process.getId());
        }
        palHandle.resolve(handleStatus);
        return null;
      }
    });
  }

  private ProcessHandle getProcessHandle(long handleId) {
    return Util.requireNonNull((ProcessHandle) myProcessHandleManager.getUIController(handleId),"process handle");
  }

  /**
   * Maps the final status to a statistics key; an unexpected status falls back to the unknown key
   * rather than throwing.
   */
  private String resultToStatEntry(EffectHandleStatus status) {
    if (status == EffectHandleStatus.STOPPED) {
      return "effectors.apply.cancelled";
    } else if (status == EffectHandleStatus.SUCCESS) {
      return "effectors.apply.success";
    } else if (status == EffectHandleStatus.FAILED) {
      return "effectors.apply.error";
    }; // must never happen
    return "effectors.apply.unknown";
  }

  /**
   * Cancellation is checked before each index, so a stop returns STOPPED with records already
   * saved for earlier effects. Warnings and processed indexes are skipped without incrementing
   * progress, because startApplying never counted the first and already counted the second.
   */
  private EffectHandleStatus applyEffects(EffectorProcess process, Set<Integer> processedIndexes, ProgressSink progress,
    EffectHandle palHandle, boolean hadErrors)
  {
    assert process.getEffectorPreview() != null;
    boolean hasErrors = hadErrors;
    ExtensionService.StructureEffectProviders effectProviders = myExtensionService.getStructureEffectProviders();
    List<StoredEffect> previewEffects = process.getEffectorPreview().getPreviewEffects();
    for (int i = 0; i < previewEffects.size(); i++) {
      if (progress.isCancelled()) return EffectHandleStatus.STOPPED;
      StoredEffect storedEffect = previewEffects.get(i);
      if (WarningEffectProvider.isWarning(storedEffect)) {
        continue;
      }
      // check that effect was already applied
      if (processedIndexes.contains(i)) {
        //todo: check that index in processed records and index in process preview has same effect
        continue; // skip that index and proceed to another
      }
      // The lookup may return null; applyEffect then records a no-provider error instead of
      // failing the loop.
      EffectProvider effectProvider = effectProviders.getEffectProvider(storedEffect.getModuleKey());
      EffectRecordImpl.Builder builder = applyEffect(storedEffect, effectProvider, palHandle);
      if (builder != null) {
        // The preview index stored here is what a later pass reads back into processedIndexes to
        // skip this effect.
        EffectRecordImpl record = builder
          .setProcessId(process.getId())
          .setPreviewIndex(i)
          .setTimestamp(System.currentTimeMillis())
          .build();
        myEffectorProcessIO.saveEffectRecord(record);
        if (record.isError()) {
          hasErrors = true;
        }
      }
      // Progress advances even when applyEffect returned null for an empty response and no record
      // was saved.
      progress.increment();
    }
    return hasErrors? EffectHandleStatus.FAILED : EffectHandleStatus.SUCCESS;
  }

  /**
   * Returns null only for an empty provider response. A missing provider, an unresolved response
   * or a failed apply each give an error builder, and success gives the undo effect with the
   * success message. StructureStoppedException is rethrown so a shutdown ends the job instead of
   * becoming an error record.
   */
  @Nullable
  private EffectRecordImpl.Builder applyEffect(StoredEffect storedEffect, @Nullable EffectProvider provider, EffectHandle palHandle) {
    checkPluginOperational();
    EffectRecordImpl.Builder builder = new EffectRecordImpl.Builder();
    if (provider == null) {
      myStatisticsManager.addTotalCountAsyncSafe("effectors.effects.apply.noProvider");
      return setRecordError(builder, new I18nText("s.effector.process.error.no-provider", storedEffect.getModuleKey()));
    }
    EffectResponse response = provider.resolve(storedEffect);
    // A second check after resolve means a stop that arrives while the provider is resolving is
    // seen before anything is applied.
    checkPluginOperational();
    if(response.isEmpty()) {
      return null;
    }
    // Affected items are kept even when the response is an error, so the record lists them either
    // way.
    builder.setAffectedItems(response.getAffectedItems());
    if (response.isError()) {
      myStatisticsManager.addTotalCountAsyncSafe("effectors.effects.apply.unresolved");
      return setRecordError(builder, response.getError());
    }
    try {
      Effect effect = response.getEffect();
      // invoke apply method
      palHandle.startSubProcess();
      checkPluginOperational();
      StoredEffect undo = effect.apply();
      palHandle.finishSubProcess(storedEffect.getModuleKey());
      myStatisticsManager.addTotalCountAsyncSafe("effectors.effects.apply.success");
      return builder.setUndoEffect(undo).setEffectMessage(response.getSuccessMessage());
    } catch (StructureStoppedException e) {
      throw e;
    } catch (StructureException e) {
      // A failure that coincides with shutdown is reported as a stop rather than saved as an
      // effect error.
      checkPluginOperational();
      myStatisticsManager.addTotalCountAsyncSafe("effectors.effects.apply.failed");
      return setRecordError(builder, e.asI18nText());
    } catch (Exception | LinkageError e) {
      checkPluginOperational();
      myStatisticsManager.addTotalCountAsyncSafe("effectors.effects.apply.failed");
      return setRecordError(builder, new I18nText("s.effector.process.error.apply-failed", e.getLocalizedMessage()));
    }
  }

  private EffectRecordImpl.Builder setRecordError(EffectRecordImpl.Builder builder, I18nText message) {
    builder.setEffectMessage(message);
    return builder.setError(true);
  }

  /**
   * A cache load failure is logged and treated like an empty queue, so doJobLocked simply returns.
   */
  @Nullable
  private EffectorProcess pollApplyProcess() {
    try {
      return myEffectorProcessIO.pollForApplying();
    } catch (Cache.LoadException e) {
      log.warn("Failed to get an effector preview for applying", e);
      return null;
    }
  }

  @Override
  public void cleanup() {

  }
}
