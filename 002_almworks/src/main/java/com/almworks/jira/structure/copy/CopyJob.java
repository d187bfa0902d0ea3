package com.almworks.jira.structure.copy;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.i18n.I18n;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.clone.IssueClonerResult;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the queued step of a copy process and the steps after it, until one needs the user (the
 * cloner has messages to show) or the structure is copied. The job works on a copy of the process'
 * state and hands it back through {@link StructureCopyProcess#onJobFinished}.
 */
class CopyJob extends AbstractStructureJob {
  /**
   * Each step reports into its own share of the process' progress: 50, 100 and 800 units, plus
   * UNITS_COPY_STRUCTURE for the last step.
   */
  private static final int UNITS_VALIDATE_INPUT = 50;
  private static final int UNITS_VALIDATE_ISSUES = 100;
  private static final int UNITS_CLONE_ISSUES = 800;

  private final ApplicationUser myUser;
  private StructureCopyProcess myProcess;
  private CopyState myState;
  private CopyStatus myStatus;
  private ProgressSink myProgress;
  private Structure myCreatedStructure;

  CopyJob(StructureCopyProcess process) {
    myProcess = process;
    myUser = process.getUser();
  }

  @Override
  public ApplicationUser getUser() {
    return myUser;
  }

  @Override
  protected void doJob() throws Exception {
    CopyStep step;
    synchronized (myProcess.getLock()) {
      // Read together under the process lock. The process only gets the job's state back in
      // onJobFinished().
      myState = new CopyState(myProcess.getState());
      myStatus = myProcess.getStatus();
      step = myProcess.getStep();
    }
    // Only a queued process is run. Otherwise the job returns without calling onJobFinished().
    if (!myStatus.isQueued()) {
      return;
    }
    myStatus = CopyStatus.RUNNING;
    myProcess.setStatus(myStatus);
    try {
      checkNotCancelled();
      // Steps are entered in order with no break: a job queued at VALIDATE_INPUT runs every later
      // step until one stops for the user or fails.
      switch (step) {
      // Nothing runs here, so the status stays RUNNING and the finally block turns it into FAILED.
      case INITIAL:
        break;
      case VALIDATE_INPUT:
        validateInput();
      case VALIDATE_ISSUES:
        validateIssues();
      case CLONE_ISSUES:
        cloneIssues();
      case COPY_STRUCTURE:
        copyStructure();
      }
    } catch (InteractionRequired ir) {
      // the user is asked before going on
    } catch (Exception | LinkageError | AssertionError e) {
      // Logs the step last begun, which is the one that failed.
      logger.warn("Error at step " + myProcess.getStep(), e);
      addError(e);
      myStatus = CopyStatus.FAILED;
    } finally {
      // a job that ends with its step still in progress has failed
      if (myStatus.isInProgress()) {
        myStatus = CopyStatus.FAILED;
      }
      // Held in a local because the field is cleared before the callback, so the job keeps no
      // references afterwards.
      StructureCopyProcess process = myProcess;
      myProcess = null;
      myProgress = null;
      process.onJobFinished(myCreatedStructure, myStatus, myState);
      myState = null;
      myCreatedStructure = null;
    }
  }

  private void checkNotCancelled() throws InteractionRequired {
    // A cancellation ends the job as FAILED without adding an error message.
    if (myProcess.getProgress().isCancelled()) {
      myStatus = CopyStatus.FAILED;
      throw new InteractionRequired();
    }
  }

  private void validateInput() throws InteractionRequired {
    beginStep(CopyStep.VALIDATE_INPUT, UNITS_VALIDATE_INPUT);
    myState.clonerState = myProcess.getIssueCloner().validateInput(myState.sourceIssues, myState.clonerParams, myProgress);
    checkResult();
  }

  private void validateIssues() throws InteractionRequired {
    beginStep(CopyStep.VALIDATE_ISSUES, UNITS_VALIDATE_ISSUES);
    myState.clonerState = myProcess.getIssueCloner().validateIssues(myState.clonerState, myProgress);
    checkResult();
  }

  private void cloneIssues() throws InteractionRequired {
    beginStep(CopyStep.CLONE_ISSUES, UNITS_CLONE_ISSUES);
    myState.clonerResult = myProcess.getIssueCloner().cloneIssues(myState.clonerState, myProgress);
    // Once the result exists, the cloner state is no longer needed.
    myState.clonerState = null;
    // a cancelled cloning may have cloned only some issues: the structure is not copied
    if (myProgress.isCancelled()) {
      myStatus = CopyStatus.FAILED;
      throw new InteractionRequired();
    }
    // Set before stopping for messages, so the finally block does not turn the stop into FAILED.
    myStatus = CopyStatus.SUCCESS;
    // the cloner's messages are shown before the structure is copied
    if (!myState.clonerResult.getMessages().isEmpty()) {
      throw new InteractionRequired();
    }
  }

  private void copyStructure() throws InteractionRequired, StructureException {
    beginStep(CopyStep.COPY_STRUCTURE, StructureCopyProcess.UNITS_COPY_STRUCTURE);
    myProgress.setActivity("s.manage.copy.activity.copy-structure");
    // Within this step's share: 10 units after the structure is created, 40 after the forest is
    // saved, and the rest on complete().
    myProgress.initialize(100);
    try {
      I18n i18n = myProcess.getI18n();
      Structure copy = myProcess.copyStructure(i18n, true);
      myProcess.copyViewSettings(copy);
      myProcess.copyStructureProperties(copy);
      myProgress.increment(10);
      ForestCopier forestCopier = myProcess.getForestCopier();
      IssueClonerResult clonerResult = myState.clonerResult;
      ForestCopierResult copierResult = forestCopier.prepare(clonerResult, true);
      ActionResult saved = forestCopier.save(copy.getId(), copierResult.getCopiedItemForest());
      myProgress.increment(40);
      // without cloning the copied rows are the source rows, which the save alone maps to new rows
      myProcess.copyStructureItemProperties(copy, copierResult.getFilteredSourceForest(),
        myProcess.isCloneIssues() ? copierResult.getOriginalToCopiedRowsIds() : null, saved.getRowIdReplacements());
      myProcess.copySynchronizers(copy);
      myProcess.copyManualAdjustments(copy, copierResult, clonerResult);
      myCreatedStructure = copy;
      myStatus = CopyStatus.SUCCESS;
    } finally {
      myProgress.complete();
    }
  }

  private void beginStep(CopyStep step, int units) throws InteractionRequired {
    // Checked before and after switching step, so a cancel arriving in between is caught before
    // any work.
    checkNotCancelled();
    // each step reports into its own share of the process' progress
    myProgress = myProcess.getProgressSink().delegate(units);
    myProcess.setStep(step);
    checkNotCancelled();
  }

  private void checkResult() throws InteractionRequired {
    IssueClonerResult result = StructureCopyProcess.getClonerResult(myState);
    if (result != null) {
      // any message of the cloner stops the run for the user, whether it succeeded or not
      myStatus = result.isSuccess() ? CopyStatus.SUCCESS : CopyStatus.FAILED;
      if (!result.getMessages().isEmpty()) {
        throw new InteractionRequired();
      }
    }
  }

  private void addError(@NotNull Throwable e) {
    // A blank message is replaced by the exception's class name.
    String message = e.getLocalizedMessage();
    if (message == null || message.trim().isEmpty()) {
      message = e.getClass().getName();
    }
    myProcess.addErrorMessage(myProcess.getI18n().getText("s.manage.copy.internal-error", message), e);
  }

  /** Only a signal to stop and wait for the user; no stack trace is built. */
  private static class InteractionRequired extends Exception {
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }
}
