/*
 * Base for jobs that compute the preview of effects for one effector process; subclasses supply
 * the forest spec and makePreview. doJob marks calculation started, tracks progress, builds the
 * preview and fails the process if the preview carries errors. It then optimizes and validates the
 * effects and picks an ending: cancelled, completed when nothing remains, stored for confirmation,
 * completed when only warnings remain, or queued for applying. Helpers give subclasses attribute
 * values over the forest and turn effector function responses into collected effects; exceptions
 * become failCalculation with a message, and the finally block stops progress tracking on every
 * path out of doJob.
 */
package com.almworks.jira.structure.effector;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ConsistentRowValues;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.EffectCollector;
import com.almworks.jira.structure.api.effector.EffectorFunction;
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.WarningEffectProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.perfstats.observers.EffectObserver;
import com.almworks.jira.structure.perfstats.observers.EffectObserver.EffectHandle;
import com.almworks.jira.structure.perfstats.observers.EffectObserver.EffectHandleStatus;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.progress.ProgressImpl;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CalculateJob extends AbstractStructureJob {
  private static final Logger log = LoggerFactory.getLogger(CalculateJob.class);
  // buckets: 1k, 2k, 4k, 8k, 16k, 32k, 64k, 128k
  private static final int[] STATISTICS_BINS = {1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000};

  private final StructureAttributeService myAttributeService;

  protected final RowManager myRowManager;
  protected final ExtensionService myExtensionService;
  private final ForestService myForestService;
  private final ProcessHandleManager myProcessHandleManager;
  private final EffectorProcessIO myEffectorProcessIO;
  private final AOBasedEffectorProcessManager.ProgressTracker myProgressTracker;
  private final EffectObserver myEffectObserver;
  protected final StructureStatisticsManager myStatisticsManager;
  protected final EffectorProcess myProcess;

  /**
   * Resolved once when the job is built; getUser returns it as is, including null when no user
   * matches the key.
   */
  private final ApplicationUser myProcessOwner;
  /**
   * When true, a computed preview is stored and waits for confirmation instead of going to the
   * applying queue.
   */
  private final boolean myRequiresConfirmation;

  CalculateJob(
    StructureAttributeService attributeService,
    RowManager rowManager,
    ExtensionService extensionService,
    ForestService forestService,
    ProcessHandleManager processHandleManager,
    EffectorProcessIO effectorProcessIO,
    AOBasedEffectorProcessManager.ProgressTracker progressTracker,
    EffectObserver effectObserver,
    StructureStatisticsManager statisticsManager,
    EffectorProcess process,
    boolean requiresConfirmation)
  {
    myAttributeService = attributeService;
    myRowManager = rowManager;
    myExtensionService = extensionService;
    myForestService = forestService;
    myProcessHandleManager = processHandleManager;
    myEffectObserver = effectObserver;
    myStatisticsManager = statisticsManager;
    myProcess = process;
    myProcessOwner = StructureUtil.getUserByKey(myProcess.getUserKey());
    myRequiresConfirmation = requiresConfirmation;
    myProgressTracker = progressTracker;
    myEffectorProcessIO = effectorProcessIO;
  }

  @NotNull
  protected abstract ForestSpec getForestSpec();

  @NotNull
  protected abstract EffectorPreview makePreview(ProgressSink progressSink, EffectHandle palHandle)
    throws StructureException;

  /**
   * A valid response lets the effector function emit effects. An error response turns each error
   * into a warning effect with no affected rows and completes the sink, since no function will
   * report progress. Any other response adds nothing.
   */
  protected void advanceEffectCalculation(
    @NotNull EffectorFunctionResponse efr,
    @NotNull ItemForest itemForest,
    @NotNull RowValues rowValues,
    @NotNull EffectCollector effectCollector,
    @NotNull ProgressSink progressSink)
  {
    if (efr instanceof EffectorFunctionResponse.Valid) {
      EffectorFunction ef = ((EffectorFunctionResponse.Valid) efr).getEffectorFunction();
      ef.produceEffects(itemForest, rowValues, effectCollector, progressSink);
    } else if(efr instanceof EffectorFunctionResponse.Errors) {
      List<I18nText> errors = ((EffectorFunctionResponse.Errors) efr).getErrors();
      errors.forEach(error -> effectCollector.addEffect(CoreEffects.emitWarning(error, Collections.emptyList())));
      progressSink.complete();
    }
  }

  @Override
  public void doJob() {
    // Created before the try so that every failure path below can resolve it.
    EffectHandle palHandle = myEffectObserver.createPreparationHandle(myProcess);
    try {
      ProcessHandle handle = getProcessHandle();
      // If the calculation cannot be started, the method returns without resolving the handle or
      // touching statistics; the finally block still stops tracking.
      if(! myEffectorProcessIO.startCalculation(myProcess.getId())) {
        log.info("Failed to start process #{}", myProcess.getId());
        return;
      }
      ProgressImpl progress = new ProgressImpl();

      myProgressTracker.startTracking(myProcess.getId(), handle, progress);
      EffectorPreview preview = makePreview(progress, palHandle);
      if (failIfErrors(preview, palHandle)) {
        return;
      }
      // Only the optimized and validated effects are stored, counted or checked for emptiness
      // below; the raw preview is used just for the error check.
      EffectorPreview filteredPreview =
        new EffectorPreviewImpl(
          EffectorImplUtil.optimizeAndValidate(preview.getPreviewEffects(), myExtensionService));
      addToStatistics(filteredPreview);
      // Cancellation is checked once the whole preview has been computed, so a cancelled run still
      // spends the full calculation time.
      if (progress.isCancelled()) {
        checkResult(myEffectorProcessIO.cancelCalculation(myProcess.getId()));
        palHandle.resolve(EffectHandleStatus.STOPPED);
        myStatisticsManager.addTotalCountAsync("effectors.prepare.cancelled");
      } else if(filteredPreview.getPreviewEffects().isEmpty()) {
        finishProcess(palHandle);
      } else if (myRequiresConfirmation) {
        // Tracking stops with FINISHED before the preview is stored for confirmation.
        myProgressTracker.stopTracking(myProcess.getId(), ProcessStatus.FINISHED);
        checkResult(myEffectorProcessIO.finishCalculation(myProcess.getId(), filteredPreview));
        palHandle.resolve(EffectHandleStatus.SUCCESS);
        myStatisticsManager.addTotalCountAsync("effectors.prepare.success");
      } else {
        // check preview: do we have only warnings?
        boolean warningsOnly = filteredPreview.getPreviewEffects()
          .stream()
          .allMatch(WarningEffectProvider::isWarning);

        if (warningsOnly) {
          // if preview has only warning effects, complete this process
          log.info("Process #{} preview has only warning effects. Finishing process...", myProcess.getId());
          finishProcess(palHandle);
        } else {
          // PENDING marks a process now waiting for the apply job; CALCULATING is passed as its
          // current status.
          myProgressTracker.stopTracking(myProcess.getId(), ProcessStatus.PENDING);
          checkResult(myEffectorProcessIO.toApplyingQueueAndUpdateFinishTime(myProcess.getId(), filteredPreview, EffectorProcess.Status.CALCULATING));
          palHandle.resolve(EffectHandleStatus.SUCCESS);
          myStatisticsManager.addTotalCountAsync("effectors.prepare.success");
        }
      }
    } catch (StructureException e) {
      palHandle.resolve(EffectHandleStatus.FAILED);
      myStatisticsManager.addTotalCountAsync("effectors.prepare.failed");
      log.warn("Effects calculation for process #{} has failed. Reason: {}", myProcess.getId(), e.getMessage());
      myEffectorProcessIO.failCalculation(myProcess.getId(), Collections.singletonList(e.asI18nText()));
    } catch (Exception e) {
      palHandle.resolve(EffectHandleStatus.FAILED);
      myStatisticsManager.addTotalCountAsync("effectors.prepare.failed");
      log.warn("Effects calculation for process #{} has failed", myProcess.getId(), e);
      I18nText error = new I18nText("s.effector.process.error.calculation-failed", e.getLocalizedMessage());
      myEffectorProcessIO.failCalculation(myProcess.getId(), Collections.singletonList(error));
    } finally {
      myProgressTracker.stopTracking(myProcess.getId(), ProcessStatus.FINISHED);
    }
  }

  /**
   * Statistics here use the unfiltered preview, because filtering is skipped when the preview has
   * errors.
   */
  private boolean failIfErrors(EffectorPreview preview, EffectHandle palHandle) {
    if (!preview.getErrors().isEmpty()) {
      myEffectorProcessIO.failCalculation(myProcess.getId(), preview.getErrors());
      addToStatistics(preview);
      palHandle.resolve(EffectHandleStatus.FAILED);
      return true;
    }
    return false;
  }

  /**
   * Used both when no effects remain and when only warnings remain; a failed status update throws
   * out to doJob's catch.
   */
  private void finishProcess(EffectHandle palHandle) throws StructureException {
    checkResult(myEffectorProcessIO.complete(myProcess.getId()));
    palHandle.resolve(EffectHandleStatus.SUCCESS);
    myStatisticsManager.addTotalCountAsync("effectors.prepare.success");
  }

  /**
   * Example: 5 effects of which 2 are warnings and 1 preview error adds 3 effects, 2 warnings, 1
   * error, and records 5 in the size distribution, warnings included.
   */
  private void addToStatistics(EffectorPreview preview) {
    double effectsCount = 0;
    double warningsCount = 0;
    for (StoredEffect effect : preview.getPreviewEffects()) {
      if (WarningEffectProvider.isWarning(effect)) {
        warningsCount++;
      } else {
        effectsCount ++;
      }
    }
    double errorsCount = preview.getErrors().size();
    myStatisticsManager.addTotalCountAsync("effectors.effects.prepare.effect", effectsCount);
    myStatisticsManager.addTotalCountAsync("effectors.effects.prepare.warning", warningsCount);
    myStatisticsManager.addTotalCountAsync("effectors.effects.prepare.error", errorsCount);
    myStatisticsManager.addToIntValueDistrAsync("effectors.previewSize", preview.getPreviewEffects().size(), STATISTICS_BINS);
  }

  /**
   * With no attributes the attribute service is skipped: values are empty over the latest forest's
   * rows, with DataVersion.ZERO as the value version. Otherwise the service computes values for
   * every row of the forest from getForestSpec.
   */
  @NotNull
  protected ConsistentRowValues getAttributeValues(@NotNull Collection<? extends AttributeSpec<?>> attributes)
    throws StructureException
  {
    ConsistentRowValues crv;
    if (attributes.isEmpty()) {
      VersionedForest vf = getVersionedForest();
      crv = new ConsistentRowValues(vf.getForest(), vf.getForest().getRows(), attributes,
        RowValues.EMPTY, vf.getVersion(), DataVersion.ZERO);
    } else {
      crv = myAttributeService.getConsistentAttributeValues(getForestSpec(), f -> f.getForest().getRows(), attributes);
    }
    myStatisticsManager.addToIntValueDistrAsync("effectors.forestSize", crv.getForest().size(), STATISTICS_BINS);

    return crv;
  }

  @NotNull
  private VersionedForest getVersionedForest() throws StructureException {
    ForestSource forestSource = myForestService.getForestSource(getForestSpec());
    VersionedForestUpdate update = forestSource.getUpdate(DataVersion.ZERO);
    if(update.getHealth().isStopped()) {
      throw StructureErrors.AUTOMATION_FAILED.withLocalizedMessage("s.effector.process.error.automation-failed");
    }
    return update.getLatest();
  }

  private ProcessHandle getProcessHandle() {
    long handleId = myProcess.getProcessHandleId();
    return Util.requireNonNull((ProcessHandle) myProcessHandleManager.getUIController(handleId), "process handle");
  }

  /**
   * Turns a false result from an EffectorProcessIO status update into a StructureException with a
   * localized message.
   */
  private void checkResult(boolean result) throws StructureException {
    if (!result) {
      throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.effector.process.error.status-update-failed");
    }
  }

  public ApplicationUser getUser() {
    return myProcessOwner;
  }
}
