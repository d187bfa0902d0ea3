/*
 * Wraps an underlying forest source and publishes a transformed forest with its own version
 * numbers and change history. Subclasses do the transformation in refreshAndLock and record each
 * result through updateTransformed or updateTransformedWithHistory while this instance's reentrant
 * lock is held. Public reads go through refreshed. It finds every source reachable through
 * sub-structure drivers in generator rows, refreshes and locks each one, runs the read, then
 * unlocks them in reverse order. getUpdateRefreshed answers from the kept history with incremental
 * changes, or with the full forest when the history is too short. The underlying source is cached
 * only while the lock is held, and hasUpdate checks for changes without refreshing.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureRuntimeException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.UpdatableForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.ForestDiff;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.OtherThreadStackTrace;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.fugue.Pair;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These classes implement {@link ForestSource} by taking an existing ForestSource
 * and transforming its forests, accordingly transforming its update
 */
public abstract class AbstractTransformingForestSource implements TransformingForestSource, ForestSourceWithMeta {
  private static final Logger logger = LoggerFactory.getLogger(AbstractTransformingForestSource.class);

  /**
   * Lock wait in milliseconds, read from the system property structure.gft.lock.timeout;
   * Integer.getInteger falls back to 30000 when the property is absent or not a number.
   */
  private static final long LOCK_ATTEMPT_TIMEOUT = Integer.getInteger("structure.gft.lock.timeout", 30000);

  /**
   * Shared counter starting at 1 that gives each instance a unique, increasing id; ATFS_ORDER
   * compares by that id.
   */
  private static final AtomicLong NEXT_INSTANCE_ID = new AtomicLong(1);

  /**
   * Orders pairs by the instance id of their left source, so sibling sources are visited in
   * creation order whatever order the generator rows come in.
   */
  private static final Comparator<Pair<AbstractTransformingForestSource, ?>> ATFS_ORDER =
    new Comparator<Pair<AbstractTransformingForestSource, ?>>() {
      @Override
      public int compare(Pair<AbstractTransformingForestSource, ?> o1, Pair<AbstractTransformingForestSource, ?> o2) {
        return Long.compare(o1.left().myInstanceId, o2.left().myInstanceId);
      }
    };

  // SSD = SubStructureDriver
  // SSD_CYCLES prevent from processing a SSD when another SSD triggered processing of a SSD that triggered processing of this SSD.
  // these cycles are caught here within unrefreshed GFTSes
  protected static final ThreadLocal<Set<Long>> SSD_CYCLES = new ThreadLocal<Set<Long>>();

  /**
   * Sentinel stored in the memoized resolver cache in place of a null result, so failed lookups
   * are cached too; resolveItem turns it back into null.
   */
  private static final Object NULL_OBJECT = new Object();

  private final ForestSourceSource mySourceSource;
  protected final ItemTracker myItemTracker;
  protected final RowManager myRowManager;
  protected final ItemResolver myItemResolver;

  /**
   * Used as the signature of the transformed forest's initial version at 0, and shown in toString
   * as eight hex digits.
   */
  private final int mySignature = StructureUtil.createRuntimeSignature();
  private final long myInstanceId = NEXT_INSTANCE_ID.getAndIncrement();

  private final ReentrantLock myLock = new ReentrantLock();
  /**
   * Thread holding the outermost lock, set in lock and cleared in unlock; volatile so that a
   * thread timing out in lock can name the holder in its warning.
   */
  private volatile Thread myLockingThread;

  /**
   * Item tracker version that subclasses keep; hasUpdate asks the tracker for changes made since
   * this version.
   */
  protected DataVersion myItemsVersion = DataVersion.ZERO;

  /**
   * Underlying source fetched from mySourceSource on the outermost lock and cleared on the
   * outermost unlock, so it stays the same across nested holds; read only through accessSource.
   */
  private ForestSource mySource = null;
  protected VersionedForest myLatestSource = VersionedForest.EMPTY;

  /**
   * Volatile and replaced as a whole, so accessTransformedVersionedForestNoLockCheck always sees a
   * complete forest and version pair; starts empty at version 0.
   */
  private volatile VersionedForest myLatestTransformed = new VersionedForest(Forest.EMPTY, new DataVersion(mySignature, 0));
  private final ForestChangesContainer myHistory = new ForestChangesContainer();

  protected AbstractTransformingForestSource(ItemTracker itemTracker, RowManager rowManager,
    ItemResolver itemResolver, ForestSourceSource sourceSource)
  {
    mySourceSource = sourceSource;
    myItemTracker = itemTracker;
    myRowManager = rowManager;
    myItemResolver = itemResolver;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + String.format("%08x", mySignature) + ")(" + mySource + ")";
  }

  @Override
  public DataVersion getCurrentVersion() {
    lock();
    try {
      return accessTransformedVersionedForest().getVersion();
    } finally {
      unlock();
    }
  }

  @Override
  @NotNull
  public VersionedForestUpdate getUpdate(@NotNull final DataVersion sinceVersion) {
    return getUpdate(sinceVersion, GenerationParameters.NONE);
  }

  @NotNull
  public VersionedForestUpdate getUpdate(@NotNull final DataVersion sinceVersion,
    @NotNull GenerationParameters parameters)
  {
    return refreshed(
      new Supplier<VersionedForestUpdate>() {
        @Override
        public VersionedForestUpdate get() {
          return getUpdateRefreshed(sinceVersion);
        }
      }, parameters
    );
  }

  /**
   * Caller must hold the lock, which accessTransformedVersionedForest asserts. Versions that
   * cannot be compared get the full forest, and versions at or after the latest get an empty
   * incremental update. Otherwise the last changes are replayed: with the latest at 10 and
   * sinceVersion at 7, steps is 3. If the history holds 5 changes, the last 3 are returned; if it
   * holds only 2, the full forest is returned.
   */
  @NotNull
  protected final VersionedForestUpdate getUpdateRefreshed(@NotNull DataVersion sinceVersion) {
    VersionedForest lastForest = accessTransformedVersionedForest();
    DataVersion lastVersion = lastForest.getVersion();
    if (!lastVersion.isComparable(sinceVersion)) {
      return new VersionedForestUpdate.Full(lastForest);
    }

    if (!sinceVersion.isBefore(lastVersion)) {
      return new VersionedForestUpdate.Incremental(lastForest, Collections.<ForestChange>emptyList());
    }

    // Each update raises the version by the number of changes it recorded, so the version gap
    // equals the number of history entries to replay.
    int steps = lastVersion.getVersion() - sinceVersion.getVersion();
    int size = myHistory.size();
    if (size < steps)
      // not enough history kept - return the whole last version
      return new VersionedForestUpdate.Full(lastForest);
    return new VersionedForestUpdate.Incremental(lastForest, myHistory.getLastChanges(steps));
  }

  @Override
  @NotNull
  public VersionedForest getLatest() {
    return refreshed(new Supplier<VersionedForest>() {
      @Override
      public VersionedForest get() {
        return accessTransformedVersionedForest();
      }
    });
  }

  @Override
  public void apply(UpdatableForestSource.Update update) throws StructureException {
    // Runs with empty parameters. An Errors result is rethrown: a StructureException as it is,
    // anything else wrapped as INTERNAL_ERROR. An Interaction result becomes INVALID_PARAMETER
    // carrying the requested parameters as text. Any other result returns normally.
    UpdatableForestSource.UpdateResult result = apply(update, ImmutableMap.of());
    if(result instanceof UpdatableForestSource.UpdateResult.Errors) {
      final Throwable t = ((UpdatableForestSource.UpdateResult.Errors) result).getThrowable();
      if(t instanceof StructureException) {
        throw (StructureException)t;
      } else {
        throw StructureError.INTERNAL_ERROR.causedBy(t).withoutMessage();
      }
    } else if (result instanceof UpdatableForestSource.UpdateResult.Interaction) {
      throw StructureError.INVALID_PARAMETER.withMessage(String.valueOf(((UpdatableForestSource.UpdateResult.Interaction) result).getParameters()));
    }
  }

  @NotNull
  public abstract UpdatableForestSource.UpdateResult applyUndoRedo(@NotNull LongList rowIds, boolean undo);

  @Override
  public boolean hasUpdate(@NotNull DataVersion sinceVersion) {
    // Answers without refreshing. The needed state is copied under the lock, and the underlying
    // source and item tracker are queried after the lock is released, so this instance's lock is
    // not held while they are asked.
    DataVersion sourceVersion;
    HasUpdateChecker checker;
    DataVersion itemsVersion;
    final ForestSource forestSource;
    lock();
    try {
      DataVersion lastVersion = accessTransformedVersionedForest().getVersion();
      // A version that cannot be compared, or one older than the latest, already means there is
      // something to send.
      if (!lastVersion.isComparable(sinceVersion) || sinceVersion.isBefore(lastVersion)) {
        return true;
      }
      sourceVersion = accessSourceVersionedForest().getVersion();
      itemsVersion = myItemsVersion;
      checker = createHasUpdateChecker(accessTransformedVersionedForest());
      forestSource = accessSource();
    } finally {
      unlock();
    }
    //noinspection ConstantConditions
    if (forestSource.hasUpdate(sourceVersion))
      return true;
    // With no checker, only a change in the underlying source counts as an update.
    if (checker == null)
      return false;
    // The tracker is queried only when the checker asks for it; otherwise the checker receives
    // null.
    ItemVersionUpdate update =
      checker.isItemVersionUpdateNeeded()
      ? myItemTracker.getUpdate(itemsVersion)
      : null;
    return checker.hasUpdate(update, new UpdateCheckContext());
  }


  protected final <T> T refreshed(@NotNull Supplier<T> code) {
    return refreshed(code, GenerationParameters.NONE);
  }

  /**
   * Loops until the set of reachable sources is the same before and after refreshing, because a
   * refresh can change generator rows and so add or drop nested sources. The outermost call
   * creates the thread-local SSD_CYCLES set and removes it in finally, so nested calls on the same
   * thread share one set. The supplier runs with every collected source locked.
   */
  protected final <T> T refreshed(@NotNull Supplier<T> code, @NotNull GenerationParameters parameters) {
    for(;;) {
      boolean ssdCyclesSet = SSD_CYCLES.get() == null;
      if (ssdCyclesSet)
        SSD_CYCLES.set(new HashSet<Long>());

      List<AbstractTransformingForestSource> locked = new ArrayList<AbstractTransformingForestSource>();

      try {
        List<AbstractTransformingForestSource> sources0 = collectForestSources();

        for (AbstractTransformingForestSource atfs : sources0) {
          atfs.refreshAndLock(parameters);
          // Added only after refreshAndLock returns, so a source whose refresh throws is not
          // unlocked in finally.
          locked.add(atfs);
        }

        List<AbstractTransformingForestSource> sources1 = collectForestSources();

        // The continue passes through finally, which releases every lock before the next attempt.
        if(!sources1.equals(sources0))
          continue;

        return code.get();
      } finally {
        //noinspection MismatchedQueryAndUpdateOfCollection
        for (AbstractTransformingForestSource atfs : Lists.reverse(locked)) {
          atfs.refreshUnlock();
        }
        if (ssdCyclesSet)
          SSD_CYCLES.remove();
      }

    }
  }

  /**
   * The traversal runs inside StructureAuth.sudo and adds each source after the sources that lead
   * to it. Reversing the result puts nested sources first and this source last, so inner sources
   * are refreshed and locked before the sources that contain them.
   */
  private List<AbstractTransformingForestSource> collectForestSources() {
    List<AbstractTransformingForestSource> sources =
      StructureAuth.sudo(new CallableE<List<AbstractTransformingForestSource>, RuntimeException>() {
        @Override
        public List<AbstractTransformingForestSource> call() throws RuntimeException {
          return collectForestSources(AbstractTransformingForestSource.this, null, new ArrayList<AbstractTransformingForestSource>(),
            new LinkedHashMap<AbstractTransformingForestSource, SubStructureDriver>());
        }
      });
    return Lists.reverse(sources);
  }

  /**
   * collect ForestSources at whole SSD tree
   * @param result - result list
   * @param stack - stack of visited nodes on the current path. earlier nodes are at the beginning.
   * @return result
   */
  private List<AbstractTransformingForestSource> collectForestSources(
    AbstractTransformingForestSource atfs, SubStructureDriver ssd,
    List<AbstractTransformingForestSource> result, Map<AbstractTransformingForestSource, SubStructureDriver> stack) {
    boolean cycle = false;
    Set<Long> ssdCycles = null;
    Set<AbstractTransformingForestSource> remove = null;
    Set<AbstractTransformingForestSource> retain = null;
    // The stack is a LinkedHashMap in path order, so once the current source is found among its
    // entries, that entry and every later one form the cycle.
    for (Map.Entry<AbstractTransformingForestSource, SubStructureDriver> e : stack.entrySet()) {
      if(cycle || e.getKey().equals(atfs)) {
        cycle = true;
        // this is a very rare situation: the path returned to an already visited source,
        // so every entry from that source onwards is part of the cycle
        if(ssdCycles == null) {
          // this is the first cycle entry
          ssdCycles = SSD_CYCLES.get();
          // refreshed sets SSD_CYCLES before collecting, so it is present whenever a cycle is
          // found.
          assert ssdCycles != null;
          remove = new HashSet<AbstractTransformingForestSource>();
          retain = new HashSet<AbstractTransformingForestSource>();
        }
        // mark SSDs of the cycle as cycles, only leaving those responsible for reusing rows
        if(e.getValue() != null) {
          if(e.getValue().reusesRows()) {
            retain.add(e.getKey());
          } else
             {
            ssdCycles.add(e.getValue().getRowId());
            remove.add(e.getKey());
          }
        }
      }
    }
    if(cycle) {
      // The driver is never null here, because a cycle can only be found on a recursive call and
      // every recursive call passes a driver.
      if(ssd.reusesRows())
        retain.add(atfs);
      else
        ssdCycles.add(ssd.getRowId());
      // A source retained through any driver is kept even if another driver of the cycle marked
      // it, and the recursion stops here without descending again.
      remove.removeAll(retain);
      result.removeAll(remove);
      return result;
    }
    stack.put(atfs, ssd);
    // Removing before adding moves a source reached again by another path to the end, after every
    // source that leads to it.
    result.remove(atfs);
    result.add(atfs);
    List<Pair<AbstractTransformingForestSource, SubStructureDriver>> next = new ArrayList<Pair<AbstractTransformingForestSource, SubStructureDriver>>();
    for (LongIterator it : getGeneratorRows(atfs.getSkeleton()) ) {
      StructureRow row = myRowManager.getRow(it.value(), true);
      assert CoreIdentities.isGenerator(row.getItemId());
      SubStructureDriver driver = row.getItem(SubStructureDriver.class);
      if (driver != null) {
        // Tells the driver which row it sits in before its current source is requested.
        driver.setRowId(row.getRowId());
        ForestSource nextSource = driver.getCurrentForestSource();
        if (nextSource != null) {
          next.add(Pair.pair((AbstractTransformingForestSource) nextSource, driver));
        }
      }
    }
    // sort at every level to visit SSDs in a stable order
    Collections.sort(next, ATFS_ORDER);
    for (Pair<AbstractTransformingForestSource, SubStructureDriver> pair : next) {
      collectForestSources(pair.left(), pair.right(), result, stack);
    }
    // Popped on the way out, so the stack holds only the current path.
    stack.remove(atfs);
    return result;
  }

  @NotNull
  private LongSet getGeneratorRows(ForestSource fs) {
    if (fs instanceof GeneratorAwareForestSource) {
      return ((GeneratorAwareForestSource) fs).getGeneratorRows();
    }
    LongOpenHashSet result = new LongOpenHashSet();
    for (LongIterator it : fs.getLatest().getForest().getRows()) {
      StructureRow row = myRowManager.getRow(it.value(), true);
      if (CoreIdentities.isGenerator(row.getItemId())) {
        result.add(it.value());
      }
    }
    return result;
  }

  @Override
  public abstract void refreshAndLock(@NotNull GenerationParameters parameters);

  @Override
  public void refreshUnlock() {
    unlock();
  }

  /**
   * A null forest means no change, and the version stays as it is. Otherwise the new forest is
   * diffed against the current one and the version is raised by the number of changes. For
   * example, 3 changes at version 5 give version 8; an empty diff keeps the version but still
   * replaces the forest.
   */
  protected void updateTransformed(@Nullable Forest forest) {
    assert isLocked();
    if (forest == null) return;

    List<ForestChange> diff = ForestDiff.diff(myLatestTransformed.getForest(), forest);

    ArrayForest af = toImmutableArrayForest(forest);

    myLatestTransformed = new VersionedForest(af, myLatestTransformed.getVersion().increment(diff.size()));
    myHistory.updateLatestAddDiff(myLatestTransformed.getForest(), diff);
  }

  /**
   * The caller supplies the changes. When assertions are enabled, they are checked to turn the
   * current forest into the new one before they are recorded.
   */
  protected void updateTransformedWithHistory(@NotNull Forest forest, @NotNull List<ForestChange> changes) {
    assert isLocked();
    assert isHistoryUpdateConsistent(myLatestTransformed.getForest(), forest, changes) : myLatestTransformed + " " + forest + " " + changes;
    myHistory.updateLatestAddDiff(forest, changes);

    ArrayForest af = toImmutableArrayForest(forest);
    myLatestTransformed = new VersionedForest(af, myLatestTransformed.getVersion().increment(changes.size()));
  }

  /**
   * Replays the changes on a copy of the old forest; a change that throws makes the check fail.
   */
  private static boolean isHistoryUpdateConsistent(Forest from, Forest to, List<ForestChange> changes) {
    try {
      ArrayForest f = from.copy();
      for (ForestChange change : changes) {
        change.apply(f);
      }
      return f.equals(to);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns an immutable ArrayForest as it is and copies anything else, so a published forest
   * cannot be changed afterwards.
   */
  protected ArrayForest toImmutableArrayForest(Forest forest) {
    if (forest instanceof ArrayForest && ((ArrayForest) forest).isImmutable()) {
      return (ArrayForest) forest;
    }
    return forest.copy().makeImmutable();
  }

  protected abstract void processUpdate(@NotNull VersionedForestUpdate update, @NotNull ItemVersionUpdate itemsUpdate,
    @NotNull GenerationParameters parameters);
  @Nullable
  protected abstract HasUpdateChecker createHasUpdateChecker(VersionedForest latest);
  @Nullable
  protected abstract ForestGenerationMeta copyLatestMeta();
  protected abstract ForestSource getSkeleton();

  protected ForestSource accessSource() {
    assert isLocked();
    assert mySource != null;
    return mySource;
  }

  /**
   * Fetches from mySourceSource on every call; lock caches this result in mySource for the
   * duration of the hold.
   */
  protected ForestSource getSource() {
    return mySourceSource.get();
  }

  protected final VersionedForest accessSourceVersionedForest() {
    assert isLocked();
    return myLatestSource;
  }

  @Override
  public final VersionedForest accessTransformedVersionedForest() {
    assert isLocked();
    return myLatestTransformed;
  }

  /**
   * Reads the volatile field without asserting the lock, so the result may already be replaced by
   * a refresh in another thread.
   */
  public final VersionedForest accessTransformedVersionedForestNoLockCheck() {
    return myLatestTransformed;
  }

  /**
   * On timeout, it logs the current holder's stack and throws. Only the outermost acquisition,
   * with hold count 1, records the thread and fetches the underlying source. An interrupt restores
   * the thread's interrupt flag before throwing.
   */
  protected void lock() {
    try {
      if (!myLock.tryLock(LOCK_ATTEMPT_TIMEOUT, TimeUnit.MILLISECONDS)) {
        logger.warn(this + " cannot acquire lock in " + LOCK_ATTEMPT_TIMEOUT + "ms", OtherThreadStackTrace.create("The lock is currently held by %s", myLockingThread));
        throw new StructureRuntimeException("timeout " + LOCK_ATTEMPT_TIMEOUT + "ms when acquiring lock on " + this);
      }
      if (myLock.getHoldCount() == 1) {
        myLockingThread = Thread.currentThread();
        mySource = getSource();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new StructureRuntimeException("interrupted when acquiring lock on " + this, e);
    }
  }

  protected void unlock() {
    assert isLocked();
    // Clears the cached thread and source before the outermost release, so the next holder fetches
    // them fresh; an unlock without a matching hold is logged instead of thrown.
    if (myLock.getHoldCount() == 1) {
      myLockingThread = null;
      mySource = null;
    }
    try {
      myLock.unlock();
    } catch (IllegalMonitorStateException e) {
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

  @Override
  public VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(final DataVersion sinceVersion) {
    // Both the update and the copied metadata are read inside refreshed, with the same locks held,
    // so they describe the same forest.
    return refreshed(new Supplier<VersionedForestUpdateWithGenerationMeta>() {
      @Override
      public VersionedForestUpdateWithGenerationMeta get() {
        VersionedForestUpdate update = getUpdateRefreshed(sinceVersion);
        return new VersionedForestUpdateWithGenerationMeta(update, copyLatestMeta());
      }
    });
  }

  @Override
  public VersionedForestWithGenerationMeta getLatestWithGenerationMeta() {
    return refreshed(new Supplier<VersionedForestWithGenerationMeta>() {
      @Override
      public VersionedForestWithGenerationMeta get() {
        VersionedForest latestForest = accessTransformedVersionedForest();
        ForestGenerationMeta latestMeta = copyLatestMeta();
        return new VersionedForestWithGenerationMeta(latestForest, latestMeta);
      }
    });
  }

  /**
   * Two-level map from an id to key/value pairs. Storing null removes the key and drops an inner
   * map once it is empty, and a missing id or key reads as null.
   */
  public static class ContextWithObjects<T> {
    private final Map<T, Map<Object, Object>> myObjects = new HashMap<T, Map<Object, Object>>();

    protected Object getObject(T id, Object key) {
      Map<Object, Object> map = myObjects.get(id);
      if(map != null)
        return map.get(key);
      return null;
    }

    protected void putObject(T id, Object key, Object value) {
      Map<Object, Object> objects = myObjects.get(id);
      if(objects == null && value == null)
        return;
      if(objects == null) {
        objects = new HashMap<Object, Object>();
        myObjects.put(id, objects);
      }
      if(value != null)
        objects.put(key, value);
      else {
        objects.remove(key);
        if(objects.isEmpty())
          myObjects.remove(id);
      }
    }

    public Map<T, Map<Object, Object>> getObjects() {
      return myObjects;
    }

    public void putObjects(Map<T, Map<Object, Object>> objects) {
      myObjects.putAll(objects);
    }
  }

  /**
   * Key/value pairs are scoped to the generator row set through setGeneratorRowId, which is 0
   * until set. Each context memoizes item resolution, so every identity is resolved at most once
   * during a check.
   */
  public class UpdateCheckContext extends ContextWithObjects<Long> implements StructureGenerator.ItemChangeFilterContext {
    private final La<ItemIdentity, Object> myCache = new La<ItemIdentity, Object>() {
      @Override
      public Object la(ItemIdentity argument) {
        return StructureUtil.nnv(myItemResolver.resolveItem(argument, Object.class), NULL_OBJECT);
      }
    }.memoize();
    private long myGeneratorRowId;

    @Override
    @Nullable
    public <T> T resolveItem(@NotNull ItemIdentity itemId, @NotNull Class<T> itemClass) {
      Object item = myCache.la(itemId);
      // Returns null when the item did not resolve or is not an instance of the requested class.
      return item != NULL_OBJECT && itemClass.isInstance(item) ? itemClass.cast(item) : null;
    }

    protected void setGeneratorRowId(long generatorRowId) {
      myGeneratorRowId = generatorRowId;
    }

    @SuppressWarnings("unchecked")
    public void putObject(@Nullable Object key, @Nullable Object value) {
      putObject(myGeneratorRowId, key, value);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getObject(@Nullable Object key) {
      return (T)getObject(myGeneratorRowId, key);
    }
  }

  /**
   * Plain mutable holder grouping a source version and update with an items version and update;
   * the fields are public and not checked.
   */
  protected static class SourcesUpdate {
    public DataVersion sourceVersion;
    public VersionedForestUpdate sourceUpdate;

    public DataVersion itemsVersion;
    public ItemVersionUpdate itemsUpdate;
  }

  /**
   * hasUpdate calls isItemVersionUpdateNeeded first to decide whether to query the item tracker,
   * then passes that update, or null, together with a new UpdateCheckContext.
   */
  protected interface HasUpdateChecker {
    boolean hasUpdate(@Nullable ItemVersionUpdate itemUpdate, UpdateCheckContext context);
    boolean isItemVersionUpdateNeeded();
  }
}
