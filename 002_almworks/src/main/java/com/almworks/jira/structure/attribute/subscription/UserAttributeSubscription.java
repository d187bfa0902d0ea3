package com.almworks.jira.structure.attribute.subscription;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.ValuesMeta;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionPatch;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.job.OneShotJob;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Subscription of a user to structure attribute values.</p>
 *
 * <p>It is characterized by a ForestSpec, the list of rows ({@link UserAttributeSubscription#getRows()}) and the list of attributes
 * ({@link UserAttributeSubscription#getAttributes()}), kept together in an immutable {@link SubscriptionWindow}.</p>
 *
 * <p>Loaded values are tracked in a {@link SubscriptionMatrix} and are loaded by {@link SubscriptionLoadTask}s.
 * Changing the subscription replaces the window and updates the matrix; if the forest changes substantially, the matrix
 * is cleaned up and running tasks are cancelled.</p>
 *
 * <p>The matrix replacement and the list of running tasks are guarded by mySubscriptionLock.</p>
 *
 * <p>A deactivated subscription cancels its running tasks and releases its window and matrix.</p>
 */
public class UserAttributeSubscription implements AttributeSubscription {
  private static final Logger logger = LoggerFactory.getLogger(UserAttributeSubscription.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Returned for every update request after deactivation: version zero, no values.
   */
  private static final AttributeSubscriptionUpdate DEACTIVATED_REPLY = new AttributeSubscriptionUpdate(DataVersion.ZERO, false, RowValues.EMPTY);

  private final StructureJobManager myJobManager;
  private final StructureAttributeService myAttributeService;
  private final long mySubscriptionId;
  // owner: this object can be accessed only by creator
  @Nullable
  private final ApplicationUser myOwner;

  // state
  private final AtomicBoolean myDeactivated = new AtomicBoolean(false);
  private final Object mySubscriptionLock = new Object();
  private final AtomicReference<SubscriptionMatrix> myMatrix = new AtomicReference<>(new SubscriptionMatrix());
  private final AtomicReference<SubscriptionWindow> myWindow = new AtomicReference<>(new SubscriptionWindow.Builder().build());
  /**
   * Guarded by mySubscriptionLock. loadValues adds a task only when fewer than two are running.
   */
  private final List<SubscriptionLoadTask> myRunningTasks = new ArrayList<>(2);
  private final LoadingErrorsCollection myLoadingErrorsCollection = new LoadingErrorsCollection();

  public UserAttributeSubscription(long subscriptionId, StructureJobManager jobManager, StructureAttributeService attributeService) {
    mySubscriptionId = subscriptionId;
    myJobManager = jobManager;
    myAttributeService = attributeService;
    // Captured from the thread that creates the subscription. checkAccess compares every later
    // caller against it; a null owner matches only a null current user.
    myOwner = StructureAuth.getUser();
  }

  @Override
  public String toString() {
    return "subscription(" + mySubscriptionId + "," + StructureUtil.getUserKey(myOwner) + (myDeactivated.get() ? ",deactivated)" : ")");
  }

  @Override
  public long getSubscriptionId() {
    return mySubscriptionId;
  }

  @Override
  @NotNull
  public ForestSpec getForest() {
    return myWindow.get().getForestSpec();
  }

  @Override
  @NotNull
  public Collection<AttributeSpec<?>> getAttributes() {
    return myWindow.get().getAttributes();
  }

  @Override
  @NotNull
  public LongList getRows() {
    return myWindow.get().getRows();
  }

  void checkAccess() throws StructureException {
    // A different user gets the same exception as for an unknown subscription id.
    if (!Objects.equals(myOwner, StructureAuth.getUser()))
      throw CachingAttributeSubscriptionService.createMissingSubscriptionException(mySubscriptionId);
  }

  /**
   * Resets the window and the matrix and cancels all running tasks.
   */
  void deactivate() {
    // Only the first call cleans up. The flag is never reset, so deactivation is final.
    if(myDeactivated.compareAndSet(false, true)) {
      final List<SubscriptionLoadTask> tasks;
      synchronized (mySubscriptionLock) {
        // update state
        myWindow.set(new SubscriptionWindow.Builder().build());
        myMatrix.set(new SubscriptionMatrix());
        tasks = new ArrayList<>(myRunningTasks);
        myRunningTasks.clear();
      }
      // cancel outside synchronized block: cancelled task clean-up will occur asynchronously
      tasks.forEach(SubscriptionLoadTask::cancel);
    }
  }

  @Override
  public void changeSubscription(@NotNull Consumer<AttributeSubscriptionPatch> changer) {
    if (myDeactivated.get()) {
      logger.warn("attempt to change a deactivated subscription " + this);
      return;
    }

    SubscriptionWindow updatedWindow;
    boolean success;
    List<SubscriptionLoadTask> runningTasks = null;
    boolean cleanupRequired = false;

    // Optimistic update: the new window is built outside the lock. The changer may run several
    // times under contention, so it should do nothing besides editing the patch.
    do {
      // getting new subscription
      final SubscriptionWindow window = myWindow.get();
      SubscriptionWindow.Builder builder = new SubscriptionWindow.Builder(window);
      changer.accept(builder);
      updatedWindow = builder.build();

      // updating state
      synchronized (mySubscriptionLock) {
        // Compares by identity. Any concurrent change, even to an equal window, forces the changer
        // to run again on the newer window.
        success = myWindow.compareAndSet(window, updatedWindow);
        if (success) {
          cleanupRequired = isCleanupRequired(window, updatedWindow);
          if (cleanupRequired) {
            // The fresh matrix is installed before setWindow, so it is the one that receives the
            // new window.
            myMatrix.set(new SubscriptionMatrix());
          }
          myMatrix.get().setWindow(updatedWindow.getAttributes(), updatedWindow.getRows());
          // collecting tasks to cancel
          runningTasks = new ArrayList<>(myRunningTasks);
        }
      }
      // if success is false, then subscription has changed concurrently; all changes will be reattempted
    } while(!success);
    // Runs outside the lock; cancelling completes each task's future, and waiters react to that.
    stopUnneededTasks(updatedWindow, runningTasks, cleanupRequired);
  }

  // cancels tasks that no longer load any attribute of the window, or all tasks if the matrix was cleaned up
  private void stopUnneededTasks(SubscriptionWindow updatedWindow, List<SubscriptionLoadTask> runningTasks, boolean cleanupRequired) {
    final List<AttributeSpec<?>> attributes = updatedWindow.getAttributes();
    for (SubscriptionLoadTask task : runningTasks) {
      // A task that still loads any attribute of the new window survives, even if the rows
      // changed.
      if(cleanupRequired || attributes.stream().noneMatch(task::isCurrentlyLoading))
        task.cancel();
    }
  }

  // the matrix must be cleaned up when the forest changes in a way that affects the loaded values
  private boolean isCleanupRequired(SubscriptionWindow window, SubscriptionWindow updatedWindow) {
    if(window == updatedWindow) return false;

    final ForestSpec before = window.getForestSpec();
    final ForestSpec after = updatedWindow.getForestSpec();
    if(before.equals(after)) return false;

    // The matrix is kept only if structure, version, s-query, clipboard session and user key are
    // equal. A change from unsecured to secured also forces cleanup, while secured to unsecured
    // keeps the values.
    return !(Objects.equals(before.getStructureId(), after.getStructureId())
            && Objects.equals(before.getVersion(), after.getVersion())
            && Objects.equals(before.getSQuery(), after.getSQuery())
            && Objects.equals(before.getClipboardSessionId(), after.getClipboardSessionId())
            && Objects.equals(before.getUserKey(), after.getUserKey())
            && (before.isSecured() || !after.isSecured())
    );
  }

  @Override
  @NotNull
  public AttributeSubscriptionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    if(myDeactivated.get()) return DEACTIVATED_REPLY;
    // A null version is treated as ZERO, the version getFullUpdate uses to get all values.
    return myMatrix.get().getUpdate(fromVersion == null ? DataVersion.ZERO : fromVersion);
  }

  // reuses running tasks where possible; otherwise schedules a task for the attributes not being loaded yet
  @Override
  @NotNull
  public CompletableFuture<DataVersion> loadValues() {
    if (myDeactivated.get()) return CompletableFuture.completedFuture(DataVersion.ZERO);
    try {
      SubscriptionLoadTask currentTask;
      synchronized (mySubscriptionLock){
        final SubscriptionWindow window = myWindow.get();
        final SubscriptionMatrix matrix = myMatrix.get();
        List<AttributeSpec<?>> attributes = window.getAttributes();
        // Nothing to load, so the current matrix version completes at once and no task is created.
        if(attributes.isEmpty()) {
          return CompletableFuture.completedFuture(matrix.getVersion());
        }
        int nTasks = myRunningTasks.size();
        // With two or more tasks the last one is returned without checking that it covers the
        // window.
        if(nTasks > 1) {
          // return the last task
          return myRunningTasks.get(nTasks - 1).getCompletionFuture();
        }
        if(nTasks == 1) {
          // if the single running task loads all the attributes from the window, then return it
          // otherwise, start new task that will load attributes not loaded by old one
          SubscriptionLoadTask runningTask = myRunningTasks.get(0);
          // A second task loads only the attributes the first one has neither finished nor is
          // loading.
          attributes = excludeAlreadyLoadingAttributes(attributes, runningTask);
          if(attributes.isEmpty()) {
            return runningTask.getCompletionFuture();
          }
        }
        // new task
        currentTask = new SubscriptionLoadTask(window, attributes, matrix);
        myRunningTasks.add(currentTask);
      }
      // Scheduled outside the lock. If the task was cancelled in the meantime, it is not
      // submitted.
      currentTask.schedule();
      return currentTask.getCompletionFuture();
    } catch (StructureJobException e) {
      logger.warn("cannot schedule values loading", e);
      CompletableFuture<DataVersion> failed = new CompletableFuture<>();
      failed.completeExceptionally(e);
      return failed;
    }
  }

  @Override
  public boolean isLoadingValues() {
    if (myDeactivated.get()) return false;
    synchronized (mySubscriptionLock){
      return !myRunningTasks.isEmpty();
    }    
  }

  private List<AttributeSpec<?>> excludeAlreadyLoadingAttributes(List<AttributeSpec<?>> windowAttributes, SubscriptionLoadTask task) {
    final ArrayList<AttributeSpec<?>> result = new ArrayList<>(windowAttributes.size());
    for (AttributeSpec<?> attribute : windowAttributes) {
      if(!task.isCurrentlyLoading(attribute)) {
        result.add(attribute);
      }
    }
    return result;
  }

  /**
   * Removal and error collection share the lock with drainAttributeErrors, so errors are never
   * drained halfway.
   */
  private void removeCurrentTask(SubscriptionLoadTask task, Collection<AttributeErrorInfo> loadingErrors) {
    synchronized (mySubscriptionLock) {
      myRunningTasks.remove(task);
      myLoadingErrorsCollection.addErrors(loadingErrors);
    }
  }

  @Override
  @NotNull
  public Collection<AttributeErrorInfo> drainAttributeErrors() {
    synchronized (mySubscriptionLock) {
      return myLoadingErrorsCollection.drain();
    }
  }

  @NotNull
  public RowValues getFullUpdate(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, CancellationException {
    // request data
    Future<DataVersion> future = loadValues();
    // wait for data, ignoring exceptions
    try {
      // A cancelled load throws CancellationException to the caller. Only ExecutionException is
      // swallowed.
      future.get(timeout, unit);
    } catch (ExecutionException e) {
      // logging, not bubbling: the update will be retrieved from the matrix either way
      logger.error("problem loading subscription update for " + this, e);
      // meant to fail when assertions are enabled
      assert false : e.getMessage();
    }
    // retrieve data
    AttributeSubscriptionUpdate update = getUpdate(DataVersion.ZERO);
    // Values come from whatever matrix is current, which may differ from the one the awaited task
    // filled.
    return update.getValues();
  }

  // waits up to 1 day for a complete update
  @NotNull
  public RowValues getFullUpdate() {
    try {
      return getFullUpdate(1, TimeUnit.DAYS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StructureRuntimeException("attribute calculation interrupted", e);
    } catch (TimeoutException e) {
      throw new StructureRuntimeException("could not calculate attributes in 1 day", e);
    } catch (CancellationException e) {
      // the loading task was cancelled, e.g. by a subscription change or deactivation
      throw new StructureRuntimeException("attribute calculation was cancelled by concurrent activity");
    }
  }

  @NotNull
  @Override
  public LongSet getInaccessibleRows() {
    return myMatrix.get().getInaccessibleRows();
  }

  @NotNull
  public DataVersion getCurrentVersion() {
    return myMatrix.get().getVersion();
  }

  /**
   * Loads values of a particular set of attributes for the rows of a window into the target matrix,
   * and completes {@link #getCompletionFuture()} with the matrix version when finished or cancelled.
   */
  private class SubscriptionLoadTask extends AbstractStructureJob implements AttributeValuesReceiver, OneShotJob {
    // future that will be awaited
    private final CompletableFuture<DataVersion> myCompletionFuture = new CompletableFuture<>();
    private final AtomicBoolean myScheduled = new AtomicBoolean(false);
    // data relating to this loading
    // immutable: structure state may change, but current loading is calculated by data from current snapshot
    private final SubscriptionWindow myLoadingWindow;
    private final List<AttributeSpec<?>> myLoadingAttributes;
    // since new attributes can be added during different stages, CHM allows for concurrent access
    private final ConcurrentMap<AttributeSpec<?>, Object> myCompletedAttributes;
    // receives loaded values
    private final SubscriptionMatrix myTargetMatrix;
    // passed to the subscription's error collection when the task finishes
    private Collection<AttributeErrorInfo> myLoadingErrors;

    public SubscriptionLoadTask(SubscriptionWindow window, List<AttributeSpec<?>> attributes, SubscriptionMatrix matrix) {
      myLoadingWindow = window;
      myLoadingAttributes = attributes;
      myCompletedAttributes = new ConcurrentHashMap<>(attributes.size());
      myTargetMatrix = matrix;
    }

    private void schedule() throws StructureJobException {
      // A task can be scheduled only once; a second call throws IllegalStateException.
      if(!myScheduled.compareAndSet(false, true)) throw new IllegalStateException();
      if(isCancelled()) {
        removeCurrentTask(this, myLoadingErrors);
        return;
      }
      try {
        myJobManager.execute(this, "attribute");
      } catch (StructureJobException e) {
        removeCurrentTask(this, myLoadingErrors);
        myCompletionFuture.completeExceptionally(e);
        throw e;
      }
    }

    public void cancel() {
      // Does not interrupt a running job. The job polls isCancelled, and the later complete() in
      // doJob has no effect on a cancelled future.
      myCompletionFuture.cancel(false);
    }

    protected void doJob() throws Exception {
      try {
        // if job had not been cancelled, and it's data is still relevant
        // note that there can be a cancel during the loadAttributeValues
        if(isCancelled() || myLoadingWindow != myWindow.get()) {
          return;
        }
        doLoad();
      } catch (RuntimeException | LinkageError e) {
        considerateLogger.warn("subscription(" + mySubscriptionId + ";" + myOwner + ")", "problem loading values", e);
      } finally {
        // making sure that completionStage is completed
        runIgnoreExceptions(() -> removeCurrentTask(this, myLoadingErrors));
        // This is the version of the task's own matrix, which may already have been replaced by a
        // cleanup.
        runIgnoreExceptions(() -> myCompletionFuture.complete(myTargetMatrix.getVersion()));
      }
    }

    private void doLoad() {
      // calculating attributes
      myAttributeService.loadAttributeValues(myLoadingWindow.getForestSpec(), myLoadingWindow.getRows(), myLoadingAttributes, this);
    }

    public ApplicationUser getUser() {
      return UserAttributeSubscription.this.myOwner;
    }

    @NotNull
    CompletableFuture<DataVersion>  getCompletionFuture() {
      return myCompletionFuture;
    }

    /**
     * Each finalizing step is guarded separately, so a failure in one still lets the next run.
     */
    private void runIgnoreExceptions(RunnableE<Exception> action) {
      try {
        action.run();
      } catch (Exception | LinkageError e) {
        // log at warn level and continue
        logger.warn("problem finalizing attribute loading", e);
      }
    }

    @Override
    public <T> void receiveValues(@NotNull AttributeSpec<T> attributeSpec, @NotNull ValueColumn<Long, T> values) {
      myTargetMatrix.putValues(attributeSpec, values);
    }

    @Override
    public boolean isCancelled() {
      return myCompletionFuture.isCancelled();
    }

    @Override
    public void valuesReady(@NotNull AttributeSpec<?> attributeSpec) {
      // The map is used as a concurrent set; only the key matters.
      myCompletedAttributes.put(attributeSpec, attributeSpec);
    }

    @Override
    public void receiveMeta(@NotNull ValuesMeta meta) {
      // Only the last received meta's errors are kept.
      myLoadingErrors = meta.getLoadingErrors();
    }

    @Override
    public void receiveInaccessibleRows(@NotNull LongSet rows) {
      myTargetMatrix.putInaccessibleRows(rows);
    }

    public boolean isCurrentlyLoading(AttributeSpec<?> attribute) {
      // An attribute counts as loading from task creation until valuesReady is called for it.
      return myLoadingAttributes.contains(attribute) && !myCompletedAttributes.containsKey(attribute);
    }
  }
}
