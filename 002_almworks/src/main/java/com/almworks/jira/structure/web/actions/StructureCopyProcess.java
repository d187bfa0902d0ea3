/*
 * Runs a copy of a structure as staged background jobs, optionally cloning its issues first, with
 * the caller moving it forward one stage at a time through proceed(). Each proceed() queues a
 * CopyJob that copies the shared CopyState, runs from the current step through all later steps,
 * and stops early when the issue cloner reports messages. It also stops early on cancellation.
 * When it stops, onJobFinished hands the job's state, status and created structure back to the
 * process and releases the latch that proceed() returned. The process object itself is the lock
 * for step, status, state and messages. cancel() picks its strategy from status and step, and
 * createPartialStructure() builds a structure from whatever clones exist.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.Progress;
import com.almworks.jira.structure.services.ProgressImpl;
import com.almworks.jira.structure.services.ProgressSink;
import com.almworks.jira.structure.services.clone.IssueCloner;
import com.almworks.jira.structure.services.clone.IssueClonerMessage;
import com.almworks.jira.structure.services.clone.IssueClonerParams;
import com.almworks.jira.structure.services.clone.IssueClonerResult;
import com.almworks.jira.structure.services.clone.IssueClonerState;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

class StructureCopyProcess {
  /**
   * Progress budget of 1000 units, shared by the steps as 50 + 100 + 800 + 50, which adds up to
   * exactly UNITS_TOTAL.
   */
  private static final int UNITS_TOTAL = 1000;
  private static final int UNITS_VALIDATE_INPUT = 50;
  private static final int UNITS_VALIDATE_ISSUES = 100;
  private static final int UNITS_CLONE_ISSUES = 800;
  private static final int UNITS_COPY_STRUCTURE = 50;

  /**
   * Milliseconds cancel() waits for the job, once before and once after cancelling it, so at most
   * about ten seconds in total.
   */
  private static final long CANCEL_MAX_WAIT = 5000;
  private static final Logger log = LoggerFactory.getLogger(StructureCopyProcess.class);

  private final StructureManager myStructureManager;
  private final StructureViewManager myViewManager;
  private final StructureJobManager myJobManager;
  private final StructureSyncManager mySyncManager;
  private final boolean myCloneIssues;
  private final IssueCloner myIssueCloner;
  private final boolean myCopySynchronizers;
  private final User mySynchronizersOwner;
  private final Structure mySourceStructure;
  private final Forest mySourceForest;
  /**
   * Filled by copySynchronizers and compared by count with myCopiedSynchronizers to detect failed
   * installs.
   */
  private final List<SyncInstance> mySourceSynchronizers;
  private final User myUser;

  private final ProgressImpl myProgress;
  /**
   * The last step scheduled or started by a job; a CopyJob reads it in doJob to decide where to
   * begin.
   */
  private Step myStep = Step.INITIAL;
  /**
   * Starts as SUCCESS so that the first proceed() call is allowed through its guard.
   */
  private Status myStatus = Status.SUCCESS;
  private long myJobId;
  private boolean myCancelled;
  private Structure myCopiedStructure;
  private List<SyncInstance> myCopiedSynchronizers;
  private List<IssueClonerMessage> myMessages;
  /**
   * The state the next job resumes from; it is replaced by the job's copy when a job ends, and set
   * to null after a structure is created.
   */
  private CopyState myState;
  /**
   * Counted down by onJobFinished; proceed() returns it so callers can wait for the current job.
   */
  private CountDownLatch myLatch;

  public StructureCopyProcess(StructureManager structureManager, StructureViewManager viewManager,
    StructureJobManager jobManager,
    StructureSyncManager syncManager, boolean cloneIssues,
    IssueCloner issueCloner, boolean copySynchronizers, User synchronizersOwner, Structure sourceStructure,
    Forest sourceForest,
    User user)
  {
    myStructureManager = structureManager;
    myViewManager = viewManager;
    myJobManager = jobManager;
    mySyncManager = syncManager;
    myCloneIssues = cloneIssues;
    myIssueCloner = issueCloner;
    myCopySynchronizers = copySynchronizers;
    mySynchronizersOwner = synchronizersOwner;
    mySourceStructure = sourceStructure;
    mySourceForest = sourceForest;
    mySourceSynchronizers = new ArrayList<SyncInstance>();

    myUser = user;
    myProgress = new ProgressImpl();
    myState = new CopyState();
  }

  private static I18nHelper getI18n() {
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
  }

  public synchronized void setClonerParams(IssueClonerParams clonerParams) {
    myState.clonerParams = clonerParams;
  }

  /**
   * Returns an already-open latch (count 0) when there is nothing to run: the process was
   * cancelled, the previous job did not end in SUCCESS (this also covers a job still QUEUED or
   * RUNNING), or the last step has been reached.
   */
  public synchronized CountDownLatch proceed() throws ResultException, StructureJobException {
    if (myCancelled || myStatus != Status.SUCCESS || myStep.next() == null) {
      return new CountDownLatch(0);
    }
    if (myStep == Step.INITIAL) {
      // Without cloning, or with nothing to clone, the step jumps to CLONE_ISSUES, so next() below
      // yields COPY_STRUCTURE and the job skips validation and cloning.
      if (!myCloneIssues || mySourceForest.isEmpty()) {
        myStep = Step.CLONE_ISSUES;
        if (myCloneIssues)
          myState.clonerResult = new IssueClonerResult();
        // 1000 - 50 - 100 - 800 = 50 units, which is exactly the share the copy-structure step
        // asks for.
        myProgress.initialize(UNITS_TOTAL - UNITS_VALIDATE_INPUT - UNITS_VALIDATE_ISSUES - UNITS_CLONE_ISSUES);
      } else {
        myState.sourceIssues = mySourceForest.getIssues();
        myProgress.initialize(UNITS_TOTAL);
      }
    }
    myStatus = Status.QUEUED;
    myProgress.setActivity(getI18n().getText(Status.QUEUED.getTitleI18nKey()));
    // The step is advanced before queuing. On the first call with cloning, INITIAL becomes
    // VALIDATE_INPUT and the job falls through all four steps.
    myStep = myStep.next();
    myLatch = new CountDownLatch(1);
    myJobId = myJobManager.execute(new CopyJob(this));
    return myLatch;
  }

  /**
   * The outcome depends on the state. When nothing is in progress, the process is only marked
   * cancelled. A queued job is cancelled outright. The copy-structure step is left to finish.
   * Validation steps are stopped through progress cancellation. Cloning gets waits and a fallback
   * that collects partial clones.
   */
  public CancelResult cancel() {
    long jobId;
    CountDownLatch latch;
    synchronized (this) {
      if (!myStatus.isInProgress()) {
        // Makes every later proceed() call return immediately.
        myCancelled = true;
        return CancelResult.DONT_WORRY;
      }
      assert myJobId > 0;
      assert myLatch != null;
      if (myStatus.isQueued()) {
        myJobManager.cancel(myJobId);
        myProgress.cancel();
        return CancelResult.DONT_WORRY;
      }
      if (myStep.isCopyStructure())
        return CancelResult.ALMOST_DONE;
      if (!myStep.isCloneIssues()) {
        myProgress.cancel();
        return CancelResult.DONT_WORRY;
      }
      jobId = myJobId;
      latch = myLatch;
    }
    // the job is running at step "Clone issues"
    try {
      myProgress.cancel();
      // A finished job means onJobFinished has stored the job's state, including any clones made
      // before cancellation.
      if (latch.await(CANCEL_MAX_WAIT, TimeUnit.MILLISECONDS))
        return CancelResult.HAVE_CLONES;
      myJobManager.cancel(jobId);
      if (latch.await(CANCEL_MAX_WAIT, TimeUnit.MILLISECONDS))
        return CancelResult.HAVE_CLONES;
      // Both waits timed out. The result is read from the process's own state, which
      // getClonerResult takes from clonerResult or else from clonerState. Storing it here lets
      // createPartialStructure use it.
      synchronized (this) {
        IssueClonerResult result = getClonerResult(myState);
        myState.clonerResult = result;
        if (result != null)
          return CancelResult.HAVE_CLONES;
      }
    } catch (InterruptedException ignored) {
      // Restores the interrupt flag that await cleared.
      Thread.currentThread().interrupt();
    }
    return CancelResult.CANNOT_CANCEL;
  }

  /**
   * Builds a non-full copy: it gets the partial-copy name and no description, permissions or view
   * settings. Its forest holds only the issues that have clones, plus clones missing from that
   * forest, added as roots.
   */
  public long createPartialStructure() throws ResultException {
    try {
      IssueClonerResult clonerResult;
      synchronized (this) {
        clonerResult = myState.clonerResult;
      }
      Structure copiedStructure = copyStructure(getI18n(), false);
      Forest targetForest = getTargetForest(clonerResult, false);
      saveForest(copiedStructure, targetForest);
      return copiedStructure.getId();
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
  }

  public long getSourceStructureId() {
    return mySourceStructure == null ? 0 : mySourceStructure.getId();
  }

  public synchronized Step getStep() {
    return myStep;
  }

  private synchronized void setStep(Step step) {
    myStep = step;
  }

  public synchronized Status getStatus() {
    return myStatus;
  }

  private synchronized void setStatus(Status status) {
    myStatus = status;
  }

  public synchronized Progress getProgress() {
    return myProgress;
  }

  @NotNull
  public synchronized List<IssueClonerMessage> getMessages() {
    // Merges the cloner's messages with the internal errors recorded by addErrorMessage. It
    // returns an empty list only when neither exists.
    IssueClonerResult result = getClonerResult(myState);
    if (result == null && myMessages == null)
      return Collections.emptyList();
    List<IssueClonerMessage> list = result == null ? new ArrayList<IssueClonerMessage>() : result.getMessages();
    if (myMessages != null)
      list.addAll(myMessages);
    return list;
  }

  public synchronized long getCopiedStructureId() {
    return myCopiedStructure == null ? 0 : myCopiedStructure.getId();
  }

  public synchronized boolean hasCopySynchronizersErrors() {
    // True only when synchronizer copying ran and some installs failed. For example, 3 source
    // synchronizers and 2 copies gives true.
    return myCopiedSynchronizers != null && myCopiedSynchronizers.size() < mySourceSynchronizers.size();
  }

  public boolean isCloneIssues() {
    return myCloneIssues;
  }

  /**
   * Exposes the same monitor the synchronized methods use, so CopyJob can read several fields as
   * one consistent snapshot.
   */
  public Object getLock() {
    return this;
  }

  private void onJobFinished(@Nullable Structure createdStructure, Status status, CopyState state) {
    CountDownLatch latch;
    synchronized (this) {
      myJobId = 0;
      myCopiedStructure = createdStructure;
      myStatus = status;
      // After success nothing is left to resume, so the state is dropped. Otherwise the job's
      // state becomes the base for the next proceed() or for cancellation.
      myState = createdStructure != null ? null : state;
      latch = myLatch;
    }
    // Released outside the lock so that waiters wake with the fields already updated.
    latch.countDown();
  }

  /**
   * Internal errors are stored as ERROR messages with no issue attached, and getMessages appends
   * them after the cloner's messages.
   */
  private synchronized void addErrorMessage(String message, Throwable e) {
    if (myMessages == null)
      myMessages = new ArrayList<IssueClonerMessage>();
    myMessages.add(new IssueClonerMessage(IssueClonerMessage.Severity.ERROR, null, null, message, e));
  }

  /**
   * The name comes from an i18n key with the source name and the current date. A full copy also
   * takes the description and view settings. Permissions and the edit-requires-parent-permission
   * flag are copied only when the user has ADMIN permission on the source.
   */
  private Structure copyStructure(I18nHelper i18n, boolean full) throws StructureException {
    boolean sourceAdmin = myStructureManager
      .getStructurePermission(mySourceStructure.getId(), myUser).includes(PermissionLevel.ADMIN);
    Structure copiedStructure = myStructureManager.createStructure();
    if (myUser != null)
      copiedStructure.setOwner(new PermissionSubject.JiraUser(StructureUtil.getUserKey(myUser)));
    String nameKey = myCloneIssues && !full ? "s.structure.partial-copyof" : "s.structure.copyof";
    copiedStructure.setName(i18n.getText(nameKey, mySourceStructure.getName(), new Date(), null));
    if (full) {
      copiedStructure.setDescription(mySourceStructure.getDescription());
      if (sourceAdmin) {
        copiedStructure.setEditRequiresParentIssuePermission(mySourceStructure.isEditRequiresParentIssuePermission());
        copiedStructure.setPermissions(mySourceStructure.getPermissions());
      }
    }
    copiedStructure.saveChanges(myUser, false);
    if (full) {
      try {
        // Failures while copying view settings are only logged, so the copy still succeeds without
        // them; ThreadDeath is rethrown.
        ViewSettings vs = myViewManager.getViewSettings(mySourceStructure.getId(), myUser, false);
        if (vs.isDefined())
          myViewManager.setViewSettings(copiedStructure.getId(), vs, myUser, false);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable e) {
        log.warn("Error copying view settings from structure #" + mySourceStructure.getId() + " to structure #" + copiedStructure.getId(), e);
      }
    }
    return copiedStructure;
  }

  /**
   * Without cloning, the source forest is copied as is. With cloning, the source forest is
   * filtered to issues that have clones, and each kept issue id is replaced by its clone id while
   * the filtered forest's depths are kept. For example, clones {A→A2, C→C2} turn kept issues A and
   * C into A2 and C2 in the same order.
   */
  private Forest getTargetForest(@Nullable IssueClonerResult clonerResult, boolean full) {
    if (!myCloneIssues)
      return mySourceForest.copy();
    //noinspection unchecked
    Map<Long, Long> newIssueIdByOldId = clonerResult == null ? Collections.EMPTY_MAP : clonerResult.getNewIssueIds();
    Forest forest = mySourceForest.filter(La.fromMap(newIssueIdByOldId, Long.class));
    LongArray index = new LongArray(forest.size());
    for (LongIterator it : forest.getIssues().iterator()) {
      Long newIssue = newIssueIdByOldId.get(it.value());
      // Issues without a clone id are skipped here.
      if (newIssue != null)
        index.add(newIssue);
    }
    IntArray depths = new IntArray(forest.getDepths());
    if (!full) {
      // Only partial copies also take clones that have no place in the filtered forest.
      addUnstructuredIssues(index, depths, newIssueIdByOldId.values());
    }
    return new ArrayForest(index, depths, true);
  }

  /**
   * Reinstalls each synchronizer of the source on the copy with the same parameters. The owner is
   * the configured owner when one is set, or else the user of the original instance. Install
   * failures are logged and counted by hasCopySynchronizersErrors. If the source has no
   * synchronizers, myCopiedSynchronizers stays null.
   */
  private void copySynchronizers(Structure copiedStructure) {
    if (myCopySynchronizers) {
      long structureId = copiedStructure.getId();
      List<SyncInstance> list = mySyncManager.getInstalledSynchronizersForStructure(mySourceStructure.getId());
      if (list.isEmpty())
        return;
      mySourceSynchronizers.addAll(list);
      myCopiedSynchronizers = new ArrayList<SyncInstance>();
      for (SyncInstance instance : list) {
        User owner = mySynchronizersOwner == null ? StructureUtil.getUserByKey(instance.getUserKey()) : mySynchronizersOwner;
        try {
          SyncInstance copiedInstance = mySyncManager
            .installSynchronizer(instance.getSynchronizer(), structureId,
              instance.getParameters(), owner);
          myCopiedSynchronizers.add(copiedInstance);
        } catch (StructureSynchronizerException e) {
          log.warn("cannot copy synchronizer " + instance.getInstanceId(), e);
        }
      }
    }
  }

  /**
   * A sorted, de-duplicated copy of the index allows a binary search for each clone. Clones not
   * found are appended at depth 0, that is as roots, and null or non-positive ids are skipped. For
   * example, index [7, 3] with clones {3, 9} gains 9 at depth 0.
   */
  private static void addUnstructuredIssues(LongArray index, IntArray depths, Collection<Long> clones) {
    LongArray knownIssues = new LongArray(index);
    knownIssues.sortUnique();
    for (Long clone : clones) {
      if (clone != null && clone > 0 && knownIssues.binarySearch(clone) < 0) {
        index.add(clone);
        depths.add(0);
      }
    }
  }

  private void saveForest(final Structure copiedStructure, final Forest forest) throws StructureException {
    // The whole target forest is merged into the new structure inside one forest transaction run
    // for myUser.
    myStructureManager.updateForest(myUser, false, new ForestTransaction<Void>() {
      @Override
      public Void transaction(@NotNull ForestAccessor accessor) throws StructureException {
        accessor.mergeForest(copiedStructure.getId(), forest, 0, 0);
        return null;
      }
    });
  }

  @Nullable
  private static IssueClonerResult getClonerResult(CopyState state) {
    if (state != null) {
      if (state.clonerResult != null)
        return state.clonerResult;
      else if (state.clonerState != null)
        return state.clonerState.getResult();
    }
    return null;
  }

  /**
   * A mutable holder of cloner progress. The copy constructor copies only references, so a job can
   * swap fields without touching the process's state until onJobFinished.
   */
  private static class CopyState {
    LongList sourceIssues;
    IssueClonerParams clonerParams;
    IssueClonerState clonerState;
    IssueClonerResult clonerResult;

    private CopyState(LongList sourceIssues, IssueClonerParams clonerParams, IssueClonerState clonerState, IssueClonerResult clonerResult) {
      this.sourceIssues = sourceIssues;
      this.clonerParams = clonerParams;
      this.clonerState = clonerState;
      this.clonerResult = clonerResult;
    }

    public CopyState() {
      this(null, null, null, null);
    }

    public CopyState(CopyState copy) {
      this(copy.sourceIssues, copy.clonerParams, copy.clonerState, copy.clonerResult);
    }

    @Override
    public String toString() {
      return "CopyState{sourceIssues=" + sourceIssues +
        ", clonerParams=" + clonerParams +
        ", clonerState=" + clonerState +
        ", clonerResult=" + clonerResult +
        '}';
    }
  }

  public enum Step {
    INITIAL(1), VALIDATE_INPUT(2), VALIDATE_ISSUES(3), CLONE_ISSUES(4), COPY_STRUCTURE(5);

    private final int myId;

    Step(int id) {
      myId = id;
    }

    public int getId() {
      return myId;
    }

    @Nullable
    public Step next() {
      // Defines the run order. next() returns null after COPY_STRUCTURE, which proceed() treats as
      // finished.
      switch (this) {
      case INITIAL:
        return VALIDATE_INPUT;
      case VALIDATE_INPUT:
        return VALIDATE_ISSUES;
      case VALIDATE_ISSUES:
        return CLONE_ISSUES;
      case CLONE_ISSUES:
        return COPY_STRUCTURE;
      default:
        return null;
      }
    }

    public boolean isInitial() {
      return this == INITIAL;
    }

    public boolean isValidateInput() {
      return this == VALIDATE_INPUT;
    }

    public boolean isValidateIssues() {
      return this == VALIDATE_ISSUES;
    }

    public boolean isCloneIssues() {
      return this == CLONE_ISSUES;
    }

    public boolean isCopyStructure() {
      return this == COPY_STRUCTURE;
    }
  }

  /**
   * The i18n keys are built from the lower-case name; for example, FAILED gives
   * "s.manage.copy.status.failed.title".
   */
  public enum Status {
    QUEUED("queued"), RUNNING("running"), SUCCESS("success"), FAILED("failed");

    private final String myI18nKey;

    Status(String key) {
      myI18nKey = key;
    }

    public boolean isQueued() {
      return this == QUEUED;
    }

    public boolean isRunning() {
      return this == RUNNING;
    }

    public boolean isSuccess() {
      return this == SUCCESS;
    }

    public boolean isFailed() {
      return this == FAILED;
    }

    public boolean isInProgress() {
      // QUEUED and RUNNING count as in progress; cancel() and the job's finally block both rely on
      // this.
      return this == RUNNING || this == QUEUED;
    }

    public String getTitleI18nKey() {
      return "s.manage.copy.status." + myI18nKey + ".title";
    }

    public String getDescriptionI18nKey() {
      return "s.manage.copy.status." + myI18nKey + ".description";
    }
  }

  public static enum CancelResult {
    /**
     * DONT_WORRY means nothing is left or it was stopped cleanly. HAVE_CLONES means clones exist
     * for a partial copy. ALMOST_DONE means the structure copy runs on. CANNOT_CANCEL means the
     * job did not stop in time and no result was found.
     */
    DONT_WORRY, HAVE_CLONES, ALMOST_DONE, CANNOT_CANCEL
  }

  /**
   * Used only to unwind the job to its finally block; overriding fillInStackTrace to return this
   * skips capturing a stack trace.
   */
  private static class InteractionRequired extends Exception {
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }

  /**
   * Works on its own snapshot of the process's state and status, and reports back once through
   * onJobFinished.
   */
  private static class CopyJob extends AbstractStructureJob {
    private StructureCopyProcess myProcess;
    private CopyState myState;
    private Status myStatus;
    private ProgressSink myProgress;
    private ProgressImpl myOverallProgress;
    private Structure myCreatedStructure;

    public CopyJob(StructureCopyProcess process) {
      myProcess = process;
      myOverallProgress = myProcess.myProgress;
    }

    @Override
    public User getUser() {
      return myProcess.myUser;
    }

    @Override
    protected void doJob() throws Exception {
      Step step;
      synchronized (myProcess.getLock()) {
        myState = new CopyState(myProcess.myState);
        myStatus = myProcess.myStatus;
        step = myProcess.myStep;
      }
      // The job does any work only while the process is still QUEUED.
      if (!myStatus.isQueued()) {
        return;
      }
      myStatus = Status.RUNNING;
      myProcess.setStatus(myStatus);
      try {
        checkNotCancelled();
        // The cases fall through on purpose, so the job runs every step from the current one to
        // the end unless a step throws.
        switch (step) {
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
        // ok, interaction requested, nothing to do.
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        logger.warn("Error at step " + myProcess.getStep(), e);
        addError(e);
        myStatus = Status.FAILED;
      } finally {
        // A status that is still QUEUED or RUNNING here means no step reached a final outcome, so
        // it is treated as failure.
        if (myStatus.isInProgress())
          myStatus = Status.FAILED;
        StructureCopyProcess process = myProcess;
        Status status = myStatus;
        CopyState state = myState;
        Structure structure = myCreatedStructure;
        // Clearing the fields keeps a finished job from holding the process, its progress or the
        // structure.
        myProcess = null;
        myState = null;
        myProgress = null;
        myOverallProgress = null;
        myCreatedStructure = null;
        if (process != null) {
          process.onJobFinished(structure, status, state);
        } else
          assert false;
      }
    }

    private void checkNotCancelled() throws InteractionRequired {
      // Cancellation arrives through the shared progress that cancel() marks; it unwinds with
      // status FAILED.
      if (myOverallProgress.isCancelled()) {
        myStatus = Status.FAILED;
        throw new InteractionRequired();
      }
    }

    private void validateInput() throws InteractionRequired {
      beginStep(Step.VALIDATE_INPUT, UNITS_VALIDATE_INPUT);
      // The validated cloner state is kept in the job's state so that later steps, or a later job,
      // can continue from it.
      myState.clonerState = myProcess.myIssueCloner.validateInput(myState.sourceIssues, myState.clonerParams, myProgress);
      checkResult();
    }

    private void validateIssues() throws InteractionRequired {
      beginStep(Step.VALIDATE_ISSUES, UNITS_VALIDATE_ISSUES);
      myState.clonerState = myProcess.myIssueCloner.validateIssues(myState.clonerState, myProgress);
      checkResult();
    }

    private void cloneIssues() throws InteractionRequired {
      beginStep(Step.CLONE_ISSUES, UNITS_CLONE_ISSUES);
      myState.clonerResult = myProcess.myIssueCloner.cloneIssues(myState.clonerState, myProgress);
      // The cloner state is dropped once cloning ends; from now on only the result is read.
      myState.clonerState = null;
      if (myProgress.isCancelled()) {
        // cloning was cancelled; possibly only part of the issues were cloned, so we should not proceed
        myStatus = Status.FAILED;
        throw new InteractionRequired();
      }
      myStatus = Status.SUCCESS;
      // Even after a successful clone, any messages pause the process before the structure copy so
      // the user can see them.
      if (!myState.clonerResult.getMessages().isEmpty())
        throw new InteractionRequired();
    }

    private void copyStructure() throws InteractionRequired, StructureException {
      I18nHelper i18n = getI18n();
      beginStep(Step.COPY_STRUCTURE, UNITS_COPY_STRUCTURE);
      myProgress.setActivity(i18n.getText("s.manage.copy.activity.copy-structure"));
      // A sub-scale of 100 units: 10 after the structure is created, 40 more after the forest is
      // built, and the rest when complete() runs.
      myProgress.initialize(100);
      try {
        Structure copiedStructure = myProcess.copyStructure(i18n, true);
        myProgress.increment(10);
        Forest forest = myProcess.getTargetForest(myState.clonerResult, true);
        myProgress.increment(40);
        myProcess.saveForest(copiedStructure, forest);
        myProcess.copySynchronizers(copiedStructure);
        myCreatedStructure = copiedStructure;
        myStatus = Status.SUCCESS;
      } finally {
        myProgress.complete();
      }
    }

    /**
     * Checks for cancellation both before and after publishing the step, so cancel() either sees
     * the new step or the job notices the cancellation. Each step reports into its own share of
     * the overall progress.
     */
    private void beginStep(Step step, int units) throws InteractionRequired {
      checkNotCancelled();
      myProgress = myOverallProgress.delegate(units);
      myProcess.setStep(step);
      checkNotCancelled();
    }

    /**
     * A cloner result, final or exposed by the cloner state, fixes the status. Any messages then
     * stop the job so the user can act on them.
     */
    private void checkResult() throws InteractionRequired {
      IssueClonerResult result = getClonerResult(myState);
      if (result != null) {
        myStatus = result.isSuccess() ? Status.SUCCESS : Status.FAILED;
        if (!result.getMessages().isEmpty())
          throw new InteractionRequired();
      }
    }

    private void addError(@NotNull Throwable e) {
      String message = e.getLocalizedMessage();
      // Falls back to the exception class name when the message is null or blank.
      if (message == null || message.trim().isEmpty())
        message = e.getClass().getName();
      message = getI18n().getText("s.manage.copy.internal-error", message);
      myProcess.addErrorMessage(message, e);
    }
  }
}
