/*
 * Keeps a forest derived from an upstream forest source, with a version number, a history of
 * changes and a lock, and keeps sub-structure sources that it depends on consistent with it.
 * Public reads go through refreshed(), which walks the generator rows of each skeleton to find
 * dependent sources and refreshes them in dependency order. Each dependency is either kept locked
 * or read once as a snapshot into a thread-local map, and then the caller's code runs. Subclasses
 * implement refreshAndLock, which recomputes the forest and records it through updateTransformed
 * or updateTransformedWithHistory. The outermost refreshed() call on a thread owns the
 * thread-local cycle and snapshot state.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSourceHealthStatus;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.action.ActionResult;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.forest.ForestChangesContainer;
import com.almworks.jira.structure.forest.ForestSourceSource;
import com.almworks.jira.structure.forest.ForestSourceWithMeta;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.forest.VersionedForestWithGenerationMeta;
import com.almworks.jira.structure.row.RowManagerInternals;
import com.almworks.jira.structure.util.OtherThreadStackTrace;
import com.almworks.structure.commons.forest.gfs.StructureLockTimeoutException;
import com.almworks.structure.commons.util.ForestDiff;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTransformingForestSource implements TransformingForestSource, ForestSourceWithMeta {
  private static final Logger logger = LoggerFactory.getLogger(AbstractTransformingForestSource.class);
  /**
   * Gives each instance a unique, increasing id; ATFS_ORDER uses it to visit sibling dependencies
   * in creation order rather than in row order.
   */
  private static final AtomicLong NEXT_INSTANCE_ID = new AtomicLong(1);
  private static final Comparator<ATFSwithSSD> ATFS_ORDER = Comparator.comparingLong(o -> o.atfs.myInstanceId);
  /**
   * Per-thread row ids of sub-structure drivers found on a dependency cycle; created by the
   * outermost refreshed() on the thread and removed when it exits, and collectForestSources
   * asserts it exists when it meets a cycle.
   */
  protected static final ThreadLocal<Set<Long>> SSD_CYCLES = new ThreadLocal<Set<Long>>();
  /**
   * Per-thread snapshots of dependencies that were read but not kept locked, keyed by the driver's
   * forest spec and read back through getSsdSnapshot.
   */
  protected static final ThreadLocal<Map<ForestSpec, VersionedForestWithGenerationMeta>> SSD_SNAPSHOTS =
    new ThreadLocal<Map<ForestSpec, VersionedForestWithGenerationMeta>>();
  /**
   * Cache value for items that resolve to null, since the memoized cache stores a non-null value;
   * resolveItem maps it back to null.
   */
  private static final Object NULL_OBJECT = new Object();

  private final ForestSourceSource mySourceSource;
  protected final ItemTracker myItemTracker;
  protected final RowManagerInternals myRowManager;
  protected final ItemResolver myItemResolver;
  private final int mySignature = StructureUtil.createRuntimeSignature();
  private final long myInstanceId = NEXT_INSTANCE_ID.getAndIncrement();
  private final ReentrantLock myLock = new ReentrantLock();
  /**
   * Maximum wait for the lock in milliseconds, 30000 unless the dark feature overrides it.
   */
  private final long myLockAttemptTimeout = DarkFeatures.getInteger("structure.gft.lock.timeout", 30_000);
  /**
   * Holder of the outermost lock, kept only to report its stack when another thread times out
   * waiting.
   */
  private volatile Thread myLockingThread;
  protected DataVersion myItemsVersion = DataVersion.ZERO;
  /**
   * Set by the outermost lock() from the source supplier and cleared by the matching last
   * unlock(), so it is null whenever no thread holds the lock.
   */
  private ForestSource mySource = null;
  protected VersionedForest myLatestSource = VersionedForest.EMPTY;
  /**
   * Volatile because accessTransformedVersionedForestNoLockCheck reads it without the lock; it
   * starts at version 0 under this instance's signature.
   */
  protected volatile VersionedForest myLatestTransformed = new VersionedForest(Forest.EMPTY, new DataVersion(mySignature, 0));
  /**
   * Supplies the change lists for incremental updates; each entry matches one version step,
   * because updates raise the version by the number of changes.
   */
  protected final ForestChangesContainer myHistory = new ForestChangesContainer();
  protected final ForestSpec myForestSpec;
  protected final GenerationManager myGenerationManager;
  /**
   * Stays null until the first refreshed() stores the merged health of all collected sources;
   * getHealth reports HEALTHY until then.
   */
  protected volatile ForestSourceHealthStatus myHealth;

  protected AbstractTransformingForestSource(ItemTracker itemTracker, RowManagerInternals rowManager, ItemResolver itemResolver,
                                             ForestSourceSource sourceSource, ForestSpec forestSpec, GenerationManager generationManager)
  {
    mySourceSource = sourceSource;
    myItemTracker = itemTracker;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
    myForestSpec = forestSpec;
    myGenerationManager = generationManager;
  }

  public String toString() {
    // Prints the signature as eight hex digits; the source part prints null unless a thread
    // currently holds the lock.
    return getClass().getSimpleName() + "(" + String.format("%08x", mySignature) + ")(" + mySource + ")";
  }

  /**
   * Returning null means hasUpdate decides from versions and the upstream source alone.
   */
  @Nullable
  protected abstract HasUpdateChecker createHasUpdateChecker(@NotNull VersionedForest source);

  /**
   * Copies the ForestGenerationMeta objects from all of this AbstractTransformingForestSource's parts.
   * <b>Not intended for general use</b>.
   */
  @Nullable
  protected abstract ForestGenerationMeta copyLatestMeta();

  /**
   * Its rows are scanned for generator rows to find the sub-structure sources this one depends on.
   */
  @NotNull
  public abstract ForestSource getSkeleton();

  @Override
  @NotNull
  public DataVersion getCurrentVersion() {
    // Locks only this instance and does not refresh, so the version may lag behind what getLatest
    // would produce.
    lock();
    try {
      return accessTransformedVersionedForest().getVersion();
    } finally {
      unlock();
    }
  }

  @Override
  @NotNull
  public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion) {
    return getUpdate(sinceVersion, GenerationParameters.NONE);
  }

  @NotNull
  public VersionedForestUpdate getUpdate(@NotNull DataVersion sinceVersion, @NotNull GenerationParameters parameters) {
    // Only this source is locked while the update is computed; dependencies are read as snapshots.
    return refreshed(parameters, false, () -> getUpdateRefreshed(sinceVersion));
  }

  @Override
  @NotNull
  public ForestSourceHealthStatus getHealth() {
    if (myHealth == null) {
      return ForestSourceHealthStatus.HEALTHY;
    }
    return myHealth;
  }

  /**
   * Generate and return the incremental update, assume that other items in the same transformation cycle are
   * still protected by the lock.
   */
  @NotNull
  protected final VersionedForestUpdate getUpdateRefreshed(@NotNull DataVersion sinceVersion) {
    // Must run under the lock set up by refreshed(), because accessTransformedVersionedForest
    // asserts it.
    VersionedForest lastForest = accessTransformedVersionedForest();
    DataVersion lastVersion = lastForest.getVersion();
    final ForestSourceHealthStatus healthStatus = getHealth();
    // An incomparable version or a change in stopped state since the last report cannot be
    // expressed as changes, so the whole forest is sent.
    if (!lastVersion.isComparable(sinceVersion) || isStoppedOrResumed()) {
      return new VersionedForestUpdate.Full(lastForest, healthStatus);
    }
    // The caller is already at or past the current version, so the update carries no changes.
    if (!sinceVersion.isBefore(lastVersion)) {
      return new VersionedForestUpdate.Incremental(lastForest, Collections.<ForestChange>emptyList(), healthStatus);
    }
    // Example: last version 10 and since version 7 give 3 steps; if the history holds fewer than 3
    // changes (for instance after it was cleared), a full update is returned.
    int steps = lastVersion.getVersion() - sinceVersion.getVersion();
    int size = myHistory.size();
    if (size < steps) {
      return new VersionedForestUpdate.Full(lastForest, healthStatus);
    }
    return new VersionedForestUpdate.Incremental(lastForest, myHistory.getLastChanges(steps), healthStatus);
  }

  @Override
  @NotNull
  public VersionedForest getLatest() {
    return refreshed(false, this::accessTransformedVersionedForest);
  }

  @NotNull
  public abstract ActionResult applyUndoRedo(@NotNull LongList rowIds, boolean undo) throws StructureException;

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    DataVersion sourceVersion;
    DataVersion itemsVersion;
    HasUpdateChecker checker;
    ForestSource forestSource;
    lock();
    try {
      DataVersion lastVersion = accessTransformedVersionedForest().getVersion();
      // An older or incomparable version means the caller is missing changes already computed.
      if (!lastVersion.isComparable(sinceVersion) || sinceVersion.isBefore(lastVersion)) {
        return true;
      } else {
        // The captured source version lets the upstream source say whether it has moved past what
        // this source last consumed.
        sourceVersion = accessSourceVersionedForest().getVersion();
        itemsVersion = myItemsVersion;
        checker = createHasUpdateChecker(accessTransformedVersionedForest());
        forestSource = accessSource();
      }
    } finally {
      unlock();
    }
    if (forestSource.hasUpdate(sourceVersion))
      return true;

    if (checker == null) {
      return false;
    } else {
      // Item changes are fetched only when the checker asks for them, and each call gets a fresh
      // context, so memoized item lookups last only for this check.
      ItemVersionUpdate update = checker.isItemVersionUpdateNeeded() ? myItemTracker.getUpdate(itemsVersion) : null;
      return checker.hasUpdate(update, new UpdateCheckContext());
    }
  }
  
  /**
   * Same as the full overload with no generation parameters.
   */
  protected final <T, E extends Exception> T refreshed(boolean lockDependencies, @NotNull CallableE<T, E> code) throws E {
    return refreshed(GenerationParameters.NONE, lockDependencies, code);
  }

  /**
   * Ensures that all objects within the SSD dependency graph starting from this one are refreshed during the duration
   * of the code execution.
   */
  protected final <T, E extends Exception> T refreshed(@NotNull GenerationParameters parameters,
                                                       boolean lockDependencies, @NotNull CallableE<T, E> code) throws E
  {
    // The loop repeats only when dependencies were locked and the set of dependencies changed
    // while the locks were being taken.
    while (true) {
      // Only the outermost call on the thread creates the thread-locals, so nested calls share the
      // same cycle set and snapshots.
      boolean ssdCyclesSet = SSD_CYCLES.get() == null;
      if (ssdCyclesSet) {
        SSD_CYCLES.set(new HashSet<Long>());
        SSD_SNAPSHOTS.set(new HashMap<ForestSpec, VersionedForestWithGenerationMeta>());
      }
      final List<AbstractTransformingForestSource> locked = new ArrayList<AbstractTransformingForestSource>();
      try {
        // Reversed discovery order puts dependencies before the sources that reach them, and this
        // source, found first, comes last.
        final List<ATFSwithSSD> sources = collectForestSources();
        for (ATFSwithSSD aws : sources) {
          // Without lockDependencies only this source is kept locked through the code call; the
          // others are refreshed, read and unlocked at once.
          if (lockDependencies || aws.atfs == this) {
            aws.atfs.refreshAndLock(lockDependencies, parameters);
            locked.add(aws.atfs);
          } else {
            // Snapshots are keyed by the spec of the driver that references the dependency, so
            // subclasses can find them with getSsdSnapshot.
            SSD_SNAPSHOTS.get().put(aws.ssd.getForestSpec(), getSnapshot(aws.atfs, parameters));
          }
        }
        myHealth = mergeHealth(sources);
        // when dependencies are locked, the set of dependencies may have changed while waiting for the locks;
        // in that case unlock everything and start over
        if (!lockDependencies || collectForestSources().equals(sources)) {
          return code.call();
        }
      } finally {
        try {
          // Unlocks in the reverse of locking order; this runs on every pass, including one that
          // is retried.
          for (AbstractTransformingForestSource atfs : Lists.reverse(locked))
            atfs.refreshUnlock();
        } finally {
          // The outermost call removes the thread-locals even when the code throws.
          if (ssdCyclesSet) {
            SSD_CYCLES.remove();
            SSD_SNAPSHOTS.remove();
          }
        }
      }
    }
  }

  /**
   * With one source its health is used as is; otherwise stopped is true if any source is stopped,
   * and the time and limit maps are unioned.
   */
  private ForestSourceHealthStatus mergeHealth(List<ATFSwithSSD> sources) {
    if (sources.size() == 1) {
      return sources.get(0).atfs.getHealth();
    }
    boolean stopped = false;
    LongLongHppcOpenHashMap generationTimes = new LongLongHppcOpenHashMap();
    LongLongHppcOpenHashMap hitLimits = new LongLongHppcOpenHashMap();
    for (ATFSwithSSD aws : sources) {
      // For this source, when it is a GeneratingForestSource, its self-only health is taken
      // instead of getHealth().
      ForestSourceHealthStatus health = aws.atfs == this && aws.atfs instanceof GeneratingForestSource ?
          ((GeneratingForestSource)aws.atfs).mySelfOnlyHealth : aws.atfs.getHealth();
      stopped |= health.isStopped();
      if (!health.getGenerationTimes().isEmpty()) {
        // Sources later in the list overwrite equal keys, and this source comes last, so its
        // entries win.
        generationTimes.putAll(health.getGenerationTimes());
      }
      if (!health.getHitLimits().isEmpty()) {
        hitLimits.putAll(health.getHitLimits());
      }
    }
    return new ATFSHealthStatus(stopped, generationTimes, hitLimits);
  }

  /**
   * Returns null outside refreshed(), or when the spec was locked rather than snapshotted on this
   * pass.
   */
  protected static VersionedForestWithGenerationMeta getSsdSnapshot(ForestSpec forestSpec) {
    if (forestSpec != null) {
      Map<ForestSpec, VersionedForestWithGenerationMeta> snapshots = SSD_SNAPSHOTS.get();
      if (snapshots != null) {
        return snapshots.get(forestSpec);
      }
    }
    return null;
  }

  protected boolean isStoppedOrResumed() {
    // True when the reported stopped state disagrees with the generation manager's block state,
    // for example health says stopped but generation is no longer blocked; getUpdateRefreshed then
    // sends a full update.
    return getHealth().isStopped() != myGenerationManager.isBlocked(myForestSpec);
  }

  /**
   * Returns all ForestSpecs that this ForestSource depends on
   */
  public Stream<ForestSpec> getDependencies() {
    // Includes each collected source's own spec, this one's too, plus its upstream source's spec
    // when that is also an AbstractTransformingForestSource; the locked source is used when set,
    // otherwise the supplier is asked.
    return collectForestSources0().stream()
            .flatMap(aws -> Stream.of(aws.atfs, aws.atfs.mySource != null ? aws.atfs.mySource : aws.atfs.getSource()))
            .filter(fs -> fs instanceof AbstractTransformingForestSource)
            .map(atfs -> ((AbstractTransformingForestSource) atfs).myForestSpec);
  }

  private List<ATFSwithSSD> collectForestSources() {
    return Lists.reverse(collectForestSources0());
  }

  private List<ATFSwithSSD> collectForestSources0() {
    // collected without access checks
    return StructureAuth.sudo(() -> collectForestSources(new ATFSwithSSD(null, this), new ArrayList<ATFSwithSSD>(), new ArrayList<ATFSwithSSD>()));
  }

  /**
   * Depth-first walk that returns sources in preorder; a source reached again is moved to the end
   * so that, once reversed, it precedes every source it was reached from.
   */
  private List<ATFSwithSSD> collectForestSources(ATFSwithSSD aws, List<ATFSwithSSD> result, List<ATFSwithSSD> stack) {
    // if aws is already on the stack, the stack entries from it onward form a cycle
    boolean cycle = false;
    Set<Long> ssdCycles = null;
    Set<ATFSwithSSD> remove = null;
    Set<ATFSwithSSD> retain = null;
    for (ATFSwithSSD e : stack) {
      if (cycle || e.equals(aws)) {
        cycle = true;
        if (ssdCycles == null) {
          ssdCycles = SSD_CYCLES.get();
          assert ssdCycles != null;
          remove = new HashSet<>();
          retain = new HashSet<>();
        }
        if (e.ssd != null) {
          // Drivers that reuse rows stay in the result; the others have their row ids recorded as
          // cyclic and are dropped from the result.
          if (e.ssd.reusesRows()) retain.add(e);
          else {
            ssdCycles.add(e.ssd.getRowId());
            remove.add(e);
          }
        }
      }
    }
    if (cycle) {
      assert aws.ssd != null;
      if (aws.ssd.reusesRows()) retain.add(aws);
      else ssdCycles.add(aws.ssd.getRowId());
      // Equality is by source, so a reused-rows entry for the repeated source also keeps the equal
      // stack entry from being removed.
      remove.removeAll(retain);
      result.removeAll(remove);
      return result;
    }
    stack.add(aws);
    result.remove(aws);
    result.add(aws);
    List<ATFSwithSSD> next = new ArrayList<>();
    // Each generator row whose item is a sub-structure driver gets its row id set, and a driver
    // with a current source adds that source as a child.
    for (LongIterator it : getGeneratorRows(aws.atfs.getSkeleton())) {
      StructureRow row = myRowManager.getRow(it.value(), ItemAccessMode.SKIP_ACCESS_CHECK);
      assert CoreIdentities.isGenerator(row.getItemId());
      SubStructureDriver ssd0 = row.getItem(SubStructureDriver.class);
      if (ssd0 != null) {
        ssd0.setRowId(row.getRowId());
        ForestSource atfs0 = ssd0.getCurrentForestSource();
        // The driver's current source is assumed to be an AbstractTransformingForestSource; any
        // other type fails this cast.
        if (atfs0 != null) next.add(new ATFSwithSSD(ssd0, (AbstractTransformingForestSource) atfs0));
      }
    }
    next.sort(ATFS_ORDER);
    for (ATFSwithSSD aws0 : next)
      collectForestSources(aws0, result, stack);
    // Pops the entry so that a later sibling path can reach the same source without it counting as
    // a cycle.
    stack.remove(aws);
    return result;
  }

  @NotNull
  private LongSet getGeneratorRows(ForestSource fs) {
    // Type-aware sources list generator rows directly; otherwise every row of the latest forest is
    // looked up to check its item.
    if (fs instanceof ItemTypeAwareForestSource) return ((ItemTypeAwareForestSource)fs).getGeneratorRows();
    LongOpenHashSet result = new LongOpenHashSet();
    for (LongIterator it : fs.getLatest().getForest().getRows()) {
      StructureRow row = myRowManager.getRow(it.value(), ItemAccessMode.ITEM_NOT_NEEDED);
      if (CoreIdentities.isGenerator(row.getItemId()))
        result.add(it.value());
    }
    return result;
  }

  private VersionedForestWithGenerationMeta getSnapshot(AbstractTransformingForestSource atfs, GenerationParameters parameters) {
    // The snapshot reflects the dependency at this moment only, since its lock is released before
    // the caller's code runs.
    atfs.refreshAndLock(false, parameters);
    try {
      return atfs.accessTransformedWithMeta();
    } finally {
      atfs.refreshUnlock();
    }
  }

  @Override
  public abstract void refreshAndLock(boolean lockDependencies, @NotNull GenerationParameters parameters);

  @Override
  public void refreshUnlock() {
    unlock();
  }

  /**
   * A null forest means nothing changed and leaves version and history as they are.
   */
  protected void updateTransformed(@Nullable Forest forest) {
    assert isLocked();
    if (forest == null) return;
    ArrayForest af = toImmutableArrayForest(forest);
    List<ForestChange> diff;
    try {
      // Example: three changes from version 5 give version 8 and three history entries; an
      // identical forest gives no changes and keeps the version.
      diff = ForestDiff.diff(myLatestTransformed.getForest(), forest);
    } catch (RuntimeException e) {
      // If the diff fails, the version still rises by one and the history is cleared, so any
      // incremental request is answered with a full update.
      logger.error("falling back to full update", e);
      myLatestTransformed = new VersionedForest(af, myLatestTransformed.getVersion().increment(1));
      myHistory.clear();
      return;
    }
    myLatestTransformed = new VersionedForest(af, myLatestTransformed.getVersion().increment(diff.size()));
    myHistory.updateLatestAddDiff(myLatestTransformed.getForest(), diff);
  }

  protected void updateTransformedWithHistory(@NotNull Forest forest, @NotNull List<ForestChange> changes) {
    assert isLocked();
    // Replays the given changes on a copy of the current forest and checks that they produce the
    // new forest, so history and forest stay in step.
    assert isHistoryUpdateConsistent(myLatestTransformed.getForest(), forest, changes) : myLatestTransformed + " " + forest + " " + changes;
    myHistory.updateLatestAddDiff(forest, changes);
    ArrayForest af = toImmutableArrayForest(forest);
    myLatestTransformed = new VersionedForest(af, myLatestTransformed.getVersion().increment(changes.size()));
  }

  private static boolean isHistoryUpdateConsistent(Forest from, Forest to, List<ForestChange> changes) {
    try {
      ArrayForest f = from.copy();
      for (ForestChange change : changes) change.apply(f);
      return f.equals(to);
    } catch (Exception e) {
      return false;
    }
  }

  protected ArrayForest toImmutableArrayForest(Forest forest) {
    // Already immutable array forests are kept as they are; anything else is copied and frozen.
    if (forest instanceof ArrayForest && ((ArrayForest) forest).isImmutable()) return (ArrayForest) forest;
    else return forest.copy().makeImmutable();
  }

  protected ForestSource accessSource() {
    // Valid only while the lock is held, since mySource is cleared on the last unlock.
    assert isLocked();
    assert mySource != null;
    return mySource;
  }

  protected ForestSource getSource() {
    return mySourceSource.get();
  }

  protected final VersionedForest accessSourceVersionedForest() {
    assert isLocked();
    return myLatestSource;
  }

  @Override
  @NotNull
  public final VersionedForest accessTransformedVersionedForest() {
    assert isLocked();
    return myLatestTransformed;
  }

  /**
   * Returns latest transformed forest without checking if the lock has been acquired
   */
  @Override
  @NotNull
  public final VersionedForest accessTransformedVersionedForestNoLockCheck() {
    return myLatestTransformed;
  }

  protected void lock() {
    try {
      // On timeout, logs the holder's stack and throws instead of waiting longer.
      if (!myLock.tryLock(myLockAttemptTimeout, TimeUnit.MILLISECONDS)) {
        logger.warn(this + " cannot acquire lock in " + myLockAttemptTimeout + "ms", OtherThreadStackTrace.create("The lock is currently held by %s", myLockingThread));
        throw new StructureLockTimeoutException("timeout " + myLockAttemptTimeout + "ms when acquiring lock on " + this);
      }
      // Only the first, non-reentrant acquisition records the thread and fetches the source, so
      // nested locks see the same source.
      if (myLock.getHoldCount() == 1) {
        myLockingThread = Thread.currentThread();
        mySource = getSource();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into a runtime exception.
      Thread.currentThread().interrupt();
      throw new StructureRuntimeException("interrupted when acquiring lock on " + this, e);
    }
  }

  protected void unlock() {
    assert isLocked();
    // The last release clears the holder and the source before the lock is freed.
    if (myLock.getHoldCount() == 1) {
      myLockingThread = null;
      mySource = null;
    }
    try {
      myLock.unlock();
    } catch (IllegalMonitorStateException e) {
      // A release by a thread that does not hold the lock is logged rather than thrown.
      logger.error("locking mishap in " + this, e);
    }
  }

  @Override
  public boolean isLocked() {
    return myLock.isHeldByCurrentThread();
  }

  protected int getLockHoldCount() {
    return myLock.getHoldCount();
  }

  public VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion sinceVersion,
                                                                       GenerationParameters parameters)
  {
    // The update and the metadata copy are taken in the same refreshed pass, so they describe the
    // same forest.
    return refreshed(parameters, false, () -> {
      VersionedForestUpdate update = getUpdateRefreshed(sinceVersion);
      return new VersionedForestUpdateWithGenerationMeta(update, copyLatestMeta());
    });
  }

  @Override
  public VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion sinceVersion) {
    return getUpdateWithGenerationMeta(sinceVersion, GenerationParameters.NONE);
  }

  @Override
  public VersionedForestWithGenerationMeta getLatestWithGenerationMeta() {
    // Forest and metadata are read together while this source is locked, so they match.
    return refreshed(false, () -> {
      VersionedForest latestForest = accessTransformedVersionedForest();
      ForestGenerationMeta latestMeta = copyLatestMeta();
      return new VersionedForestWithGenerationMeta(latestForest, latestMeta);
    });
  }

  @Override
  public ForestSpec getForestSpec() {
    return myForestSpec;
  }

  public interface HasUpdateChecker {
    /**
     * The update is null unless isItemVersionUpdateNeeded returned true.
     */
    boolean hasUpdate(@Nullable ItemVersionUpdate update, UpdateCheckContext context);

    boolean isItemVersionUpdateNeeded();
  }

  protected static class SourcesUpdate {
    public DataVersion sourceVersion;
    public VersionedForestUpdate sourceUpdate;
    public DataVersion itemsVersion;
    public ItemVersionUpdate itemsUpdate;
  }

  /**
   * Pairs a dependency with the driver that led to it; equality ignores the driver, so the same
   * source reached through different drivers counts as one entry.
   */
  private static class ATFSwithSSD {
    final SubStructureDriver ssd;
    final AbstractTransformingForestSource atfs;

    public ATFSwithSSD(SubStructureDriver ssd, AbstractTransformingForestSource atfs) {
      this.ssd = ssd;
      this.atfs = atfs;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ATFSwithSSD that = (ATFSwithSSD) o;
      return Objects.equals(atfs, that.atfs);
    }

    @Override
    public int hashCode() {
      return Objects.hash(atfs);
    }
  }

  protected static class ATFSHealthStatus implements ForestSourceHealthStatus {
    private final boolean myStopped;
    @NotNull
    private final LongLongMap myGenerationTimes;
    @NotNull
    private final LongLongMap myHitLimits;

    /**
     * The maps are stored as given, so mergeHealth's freshly built maps become this status's
     * contents.
     */
    public ATFSHealthStatus(boolean stopped, @NotNull LongLongMap generationTimes, @NotNull LongLongMap hitLimits) {
      myStopped = stopped;
      myGenerationTimes = generationTimes;
      myHitLimits = hitLimits;
    }

    @Override
    public boolean isStopped() {
      return myStopped;
    }

    @NotNull
    @Override
    public LongLongMap getGenerationTimes() {
      return myGenerationTimes;
    }

    @NotNull
    @Override
    public LongLongMap getHitLimits() {
      return myHitLimits;
    }
  }

  /**
   * Built once per hasUpdate check; it memoizes item resolution and scopes stored objects to the
   * current generator row.
   */
  public class UpdateCheckContext extends ContextWithObjects<Long> implements StructureGenerator.ItemChangeFilterContext {
    private final La<ItemIdentity, Object> myCache = new La<ItemIdentity, Object>() {
      @Override
      public Object la(ItemIdentity id) {
        // Resolves each identity at most once per context and stores the sentinel when the
        // resolver returns null.
        return StructureUtil.nnv(myItemResolver.resolveItem(id, Object.class), NULL_OBJECT);
      }
    }.memoize();
    /**
     * Stays 0 until setGeneratorRowId is called, so objects put before that share row id 0.
     */
    private long myGeneratorRowId;

    @Nullable
    public <T> T resolveItem(@NotNull ItemIdentity itemId, @NotNull Class<T> itemClass) {
      Object item = myCache.la(itemId);
      // Returns null both for unresolved items and for items that are not of the requested class.
      return item != NULL_OBJECT && itemClass.isInstance(item) ? itemClass.cast(item) : null;
    }

    protected void setGeneratorRowId(long generatorRowId) {
      myGeneratorRowId = generatorRowId;
    }

    public void putObject(@Nullable Object key, @Nullable Object value) {
      putObject(myGeneratorRowId, key, value);
    }

    @Nullable
    public <T> T getObject(@Nullable Object key) {
      return getObject(myGeneratorRowId, key);
    }

  }

}
