/*
 * Runs a structure copy, optionally with cloning of its issues, as a series of CopyStep stages,
 * each submitted to the job manager as a CopyJob. A caller invokes proceed() to start the next
 * stage and gets a latch back; when the job ends it calls onJobFinished, which records the status
 * and the created structure and then releases that latch. cancel() works with the running stage
 * through the same monitor and latch, and createPartialStructure builds a structure from whatever
 * clones exist. Step, status, state and messages are guarded by this object's monitor, which
 * getLock exposes.
 */
package com.almworks.jira.structure.web.actions.copy;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.folder.FolderManager;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.services.Progress;
import com.almworks.jira.structure.services.ProgressImpl;
import com.almworks.jira.structure.services.ProgressSink;
import com.almworks.jira.structure.services.clone.IssueCloner;
import com.almworks.jira.structure.services.clone.IssueClonerMessage;
import com.almworks.jira.structure.services.clone.IssueClonerParams;
import com.almworks.jira.structure.services.clone.IssueClonerResult;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * Encapsulates logic for copying structures/cloning issues.
 */
public class StructureCopyProcess implements ErrorMessageHandler {
  private static final Logger log = LoggerFactory.getLogger(StructureCopyProcess.class);

  /**
   * Progress scale: the full 1000 units are used when issues are cloned, and UNITS_COPY_STRUCTURE
   * alone when the clone step is skipped.
   */
  private static final int UNITS_TOTAL = 1000;
  public static final int UNITS_COPY_STRUCTURE = 50;

  private final StructureManager myStructureManager;
  private final RowManager myRowManager;
  private final StructureViewManager myViewManager;
  private final StructureJobManager myJobManager;
  private final StructureSyncManager mySyncManager;
  private final boolean myCloneIssues;
  private final IssueCloner myIssueCloner;
  private final boolean myCopySynchronizers;
  private final ApplicationUser mySynchronizersOwner;
  private final Structure mySourceStructure;
  private final Forest mySourceForest;
  private final List<SyncInstance> mySourceSynchronizers;
  private final ApplicationUser myUser;
  private final ProgressImpl myProgress;
  private final ForestCopier myForestCopier;

  /**
   * Starts at INITIAL with status SUCCESS, so the first proceed() call is not treated as finished
   * or failed.
   */
  private CopyStep myStep = CopyStep.INITIAL;
  private CopyStatus myStatus = CopyStatus.SUCCESS;
  private long myJobId;
  private boolean myCancelled;
  private Structure myCopiedStructure;
  private List<SyncInstance> myCopiedSynchronizers;
  private List<IssueClonerMessage> myMessages = Lists.newArrayList();
  /**
   * Holds cloner parameters and results between stages; onJobFinished sets it to null once a
   * structure has been created.
   */
  private CopyState myState;
  private CountDownLatch myLatch;
  /**
   * Applies to each of the two waits in cancel(), so cancelling can block for up to about ten
   * seconds.
   */
  private static final long CANCEL_MAX_WAIT = 5000;

  public StructureCopyProcess(StructureManager structureManager, ForestService forestService, RowManager rowManager,
    StructureViewManager viewManager, StructureJobManager jobManager, StructureSyncManager syncManager,
    boolean cloneIssues, IssueCloner issueCloner, boolean copySynchronizers, ApplicationUser synchronizersOwner,
    Structure sourceStructure, Forest sourceForest, FolderManager folderManager, IssueService issueService)
  {
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myViewManager = viewManager;
    myJobManager = jobManager;
    mySyncManager = syncManager;

    myCloneIssues = cloneIssues;
    myIssueCloner = issueCloner;
    myCopySynchronizers = copySynchronizers;
    mySynchronizersOwner = synchronizersOwner;
    mySourceStructure = sourceStructure;
    mySourceForest = sourceForest;
    // Filled only by copySynchronizers, and compared with myCopiedSynchronizers to detect
    // synchronizers that failed to copy.
    mySourceSynchronizers = new ArrayList<SyncInstance>();

    // The user is captured once here, so later stages and permission checks use the user who
    // created the process.
    myUser = StructureAuth.getUser();
    myProgress = new ProgressImpl();
    myState = new CopyState();

    // This process is passed as the error handler, so the copier's errors end up in myMessages and
    // are returned by getMessages.
    myForestCopier = new ForestCopier(myCloneIssues, myRowManager, folderManager, issueService, forestService, this, mySourceForest);
  }

  static I18nHelper getI18n() {
    return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
  }

  public synchronized void setClonerParams(IssueClonerParams clonerParams) {
    myState.clonerParams = clonerParams;
  }

  @NotNull
  /*threadsafe*/
  public synchronized CountDownLatch proceed() throws StructureJobException {
    // A latch with count zero lets callers await it without blocking when cancelled, when the last
    // stage failed or is still running, or when no stage remains.
    if (myCancelled || myStatus != CopyStatus.SUCCESS || myStep.next() == null)
      // done
      return new CountDownLatch(0);
    if (myStep == CopyStep.INITIAL) {
      // With cloning on and a non-empty forest, the issue ids are collected up front and the full
      // 1000-unit scale is used.
      if (myCloneIssues && !mySourceForest.isEmpty()) {
        myState.sourceIssues = getIssues();
        myProgress.initialize(UNITS_TOTAL);
      } else {
        // skip clone step
        myStep = CopyStep.CLONE_ISSUES;
        if (myCloneIssues) {
          myState.clonerResult = new IssueClonerResult();
        }
        myProgress.initialize(UNITS_COPY_STRUCTURE);
      }
    }
    myStatus = CopyStatus.QUEUED;

    myProgress.setActivity(getI18n().getText(CopyStatus.QUEUED.getTitleI18nKey()));
    // The step is advanced before the job is submitted, so the job sees the stage it must run.
    myStep = myStep.next();
    // A fresh latch for each stage; onJobFinished counts it down.
    myLatch = new CountDownLatch(1);
    myJobId = myJobManager.execute(new CopyJob(this));
    return myLatch;
  }

  @NotNull
  private LongList getIssues() {
    return Util.collectIssueIds(mySourceForest.getRows(), new LongArray(), myRowManager);
  }

  public CancelResult cancel() {
    CountDownLatch latch;
    long jobId;

    synchronized (this) {
      // Nothing is running, so the flag alone is enough: every later proceed() returns an
      // already-released latch.
      if (!myStatus.isInProgress()) {
        myCancelled = true;
        return CancelResult.DONT_WORRY;
      }
      assert myJobId > 0;
      assert myLatch != null;
      // A job that is only queued can be dropped before it starts.
      if (myStatus == CopyStatus.QUEUED) {
        myJobManager.cancel(myJobId);
        myProgress.cancel();
        return CancelResult.DONT_WORRY;
      }
      // The structure copy stage is not interrupted; the caller is told it will finish shortly.
      if (myStep == CopyStep.COPY_STRUCTURE) {
        return CancelResult.ALMOST_DONE;
      } else if (myStep == CopyStep.CLONE_ISSUES) {
        // The latch and job id are copied so the waits below happen outside the monitor;
        // onJobFinished needs the monitor before it counts down, so waiting inside it would hold
        // that job up.
        latch = myLatch;
        jobId = myJobId;
      } else {
        myProgress.cancel();
        return CancelResult.DONT_WORRY;
      }
    }

    try {
      // The progress sink is cancelled first so cloning can stop on its own; only if it has not
      // finished within the wait is the job itself cancelled.
      myProgress.cancel();
      if (latch.await(CANCEL_MAX_WAIT, TimeUnit.MILLISECONDS))
        return CancelResult.HAVE_CLONES;
      myJobManager.cancel(jobId);
      if (latch.await(CANCEL_MAX_WAIT, TimeUnit.MILLISECONDS))
        return CancelResult.HAVE_CLONES;
      else
        synchronized (this) {
          // If the job still has not finished, any partial cloner result is kept in the state so
          // createPartialStructure can use it.
          IssueClonerResult result = getClonerResult(myState);
          myState.clonerResult = result;
          if (result != null)
            return CancelResult.HAVE_CLONES;
        }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    return CancelResult.CANNOT_CANCEL;
  }

  /**
   * Creates a non-full copy, which gets the partial-copy name and no description, and fills its
   * forest from the clones recorded so far; StructureException becomes a ResultException with
   * result "error".
   */
  public long createPartialStructure() throws ResultException {
    try {
      IssueClonerResult clonerResult;
      synchronized (this) {
        clonerResult = myState.clonerResult;
      }
      Structure copy = copyStructure(getI18n(), false);
      ForestCopier forestCopier = getForestCopier();
      Forest forest = forestCopier.prepare(clonerResult, false);
      forestCopier.save(copy.getId(), forest);
      return copy.getId();
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
  }

  public ForestCopier getForestCopier() {
    return myForestCopier;
  }

  public long getSourceStructureId() {
    // Returns 0 when there is no source structure.
    return mySourceStructure == null ? 0 : mySourceStructure.getId();
  }

  public synchronized CopyStep getStep() {
    return myStep;
  }

  synchronized void setStep(CopyStep step) {
    myStep = step;
  }

  public synchronized CopyStatus getStatus() {
    return myStatus;
  }

  synchronized void setStatus(CopyStatus status) {
    myStatus = status;
  }

  public synchronized Progress getProgress() {
    return myProgress;
  }

  public synchronized ProgressSink getProgressSink() {
    return myProgress;
  }

  @Override
  public synchronized List<IssueClonerMessage> getMessages() {
    // Merges the cloner's messages with those added through addErrorMessage; when neither exists
    // an empty list is returned.
    IssueClonerResult result = getClonerResult(myState);
    if (result == null && Iterables.isEmpty(myMessages))
      return Collections.emptyList();

    List<IssueClonerMessage> messages = result == null
        ? new ArrayList<IssueClonerMessage>()
        : result.getMessages();

    if (!Iterables.isEmpty(myMessages)) {
      messages.addAll(myMessages);
    }

    return messages;
  }

  public synchronized long getCopiedStructureId() {
    return myCopiedStructure == null ? 0 : myCopiedStructure.getId();
  }

  public synchronized boolean hasCopySynchronizersErrors() {
    // For example, with three source synchronizers of which only two were installed on the copy,
    // this returns true; it stays false if copying never ran.
    return myCopiedSynchronizers != null && myCopiedSynchronizers.size() < mySourceSynchronizers.size();
  }

  public synchronized int getCloneErrors() {
    return myForestCopier.getCloneErrors();
  }

  public boolean isCloneIssues() {
    return myCloneIssues;
  }

  public Object getLock() {
    return this;
  }

  /**
   * The state is kept only when no structure was created, so a cancelled or failed clone can still
   * yield a partial structure; the latch is released after leaving the monitor.
   */
  void onJobFinished(Structure createdStructure, CopyStatus status, CopyState state) {
    CountDownLatch latch;
    synchronized (this) {
      myJobId = 0;
      myCopiedStructure = createdStructure;
      myStatus = status;
      myState = createdStructure != null ? null : state;
      latch = myLatch;
    }
    latch.countDown();
  }

  @Override
  public synchronized void addErrorMessage(String message, Throwable e) {
    myMessages.add(new IssueClonerMessage(IssueClonerMessage.Severity.ERROR, null, null, message, e));
  }

  Structure copyStructure(I18nHelper i18n, boolean fullCopy) throws StructureException {
    long structureId = mySourceStructure.getId();
    // The copy is made with admin rights only if the current user is an admin of the source
    // structure.
    boolean admin = myStructureManager.getStructurePermission(structureId, myUser).includes(PermissionLevel.ADMIN);
    Structure copy = myStructureManager.copyStructureWithoutForest(structureId, myUser, admin);
    copy.setName(getStructureName(i18n, fullCopy));
    if (fullCopy) {
      copy.setDescription(mySourceStructure.getDescription());
    }
    copy.saveChanges();
    return copy;
  }

  private String getStructureName(I18nHelper i18n, boolean fullCopy) {
    // The partial-copy name is used only when issues are cloned and this is not a full copy.
    String nameKey = myCloneIssues && !fullCopy
        ? "s.structure.partial-copyof"
        : "s.structure.copyof";
    return i18n.getText(nameKey, mySourceStructure.getName(), new Date(), null);
  }

  void copyViewSettings(Structure copy) {
    try {
      ViewSettings vs = myViewManager.getViewSettings(mySourceStructure.getId());
      // Only defined settings are copied, so the copy keeps its defaults otherwise.
      if (vs.isDefined())
        myViewManager.setViewSettings(copy.getId(), vs);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      log.warn("Error copying view settings from structure #" + mySourceStructure.getId() + " to structure #" + copy.getId(), e);
    }
  }

  void copySynchronizers(Structure copy) {
    if (!myCopySynchronizers)
      return;

    long structureId = copy.getId();
    // Nothing is recorded when copying is off or the source has no synchronizers, so
    // hasCopySynchronizersErrors then returns false.
    List<SyncInstance> instances = mySyncManager.getInstalledSynchronizersForStructure(mySourceStructure.getId());
    if (instances.isEmpty())
      return;

    mySourceSynchronizers.addAll(instances);

    myCopiedSynchronizers = new ArrayList<SyncInstance>();
    for (SyncInstance instance : instances) {
      StructureSynchronizer synchronizer = instance.getSynchronizer();
      long instanceId = instance.getInstanceId();
      // An instance whose synchronizer cannot be loaded is skipped and not added to the copied
      // list.
      if (synchronizer == null) {
        log.warn("Cannot load synchronizer {} for copying. Probably module of the synchronizer has been disabled.",
          instanceId);
        continue;
      }
      // The configured owner overrides each instance's original owner, which is looked up by user
      // key otherwise.
      ApplicationUser owner = mySynchronizersOwner != null
              ? mySynchronizersOwner
              : JiraUsers.byKey(instance.getUserKey());
      try {
        SyncInstance copiedInstance = mySyncManager.installSynchronizer(
          synchronizer, structureId,
          instance.getParameters(),
          owner);
        myCopiedSynchronizers.add(copiedInstance);
      } catch (StructureSynchronizerException e) {
        // Failed installs are logged and skipped, so one bad synchronizer does not stop the
        // others.
        log.warn("Cannot copy synchronizer " + instanceId, e);
      }
    }
  }

  static IssueClonerResult getClonerResult(CopyState state) {
    // An explicit result takes priority; otherwise the result is read from the cloner state, and
    // null is returned when neither exists.
    if (state != null) {
      if (state.clonerResult != null)
        return state.clonerResult;
      if (state.clonerState != null)
        return state.clonerState.getResult();
    }
    return null;
  }

  /**
   * Returns null after a stage has created the structure.
   */
  public CopyState getState() {
    return myState;
  }

  @NotNull
  public ApplicationUser getUser() {
    return myUser;
  }

  public IssueCloner getIssueCloner() {
    return myIssueCloner;
  }
}
