/*
 * Caches attribute values per row for one forest spec and keeps them consistent with changes to
 * the forest structure and to items. Callers lock attributes, call validate to get the current
 * snapshot, then read and write values passing that snapshot. Any call made with a snapshot other
 * than the current one throws OutdatedCacheException. validate fetches forest and item updates
 * since the snapshot's versions: a total update clears every value, while an incremental one goes
 * through Invalidator, which picks rows according to each attribute's forest dependency types.
 * Attribute states are reference-counted and evicted once unreferenced and idle past a timeout,
 * and all shared state is guarded by myLock.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.ForestDependencyType;
import com.almworks.jira.structure.api2g.attribute.loader.distinct.DistinctAttributes;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.forest.ForestChange;
import com.almworks.jira.structure.api2g.forest.ForestService;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.api2g.itemtracker.ItemVersionUpdate;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.services.generator.ForestGenerationMeta;
import com.almworks.jira.structure.services.generator.ForestSourceWithMeta;
import com.almworks.jira.structure.services.generator.VersionedForestUpdateWithGenerationMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Cache of values for attribute loaders which can do partial load. If loads a subforest from
 * {@link ForestService#getForestSource(ForestSpec) TreesVersionHistory}.</p>
 *
 * <p>In all methods working with snapshots externally acquired value must be given and it is checked
 * against cache's current snapshot value, if they differ operation fails with {@link OutdatedCacheException}.</p>
 */
final class ForestValueCache {
  private static final Logger logger = LoggerFactory.getLogger(ForestValueCache.class);

  /**
   * Number of times validate refetches updates when another thread replaced the snapshot
   * meanwhile, before giving up and returning null.
   */
  private static final int COHERENCY_ATTEMPTS = 100;
  /**
   * Shared across instances so each cache gets a distinct, increasing generation number, which is
   * shown only in toString.
   */
  private static final AtomicInteger GENERATION_INDEX = new AtomicInteger(0);

  private final CacheEnv myEnv;

  private final ItemTracker myItemTracker;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final CacheCounters myCounters;
  private final int myGeneration;
  private final ForestSpec myForestSpec;

  /** nanos */
  private final long myTimeout;
  
  /**
   * Guards the attribute states, the snapshot, the value matrix and the item counts; every
   * mutation below happens while holding it.
   */
  private final Object myLock = new Object();
  private final Map<AttributeSpec<?>, CachedAttributeState> myAttributeState = new HashMap<>();

  /**
   * Starts at ZERO versions with an empty forest, so the first validate asks for every change
   * since ZERO; clear resets to the same state.
   */
  private CacheSnapshotState mySnapshotState = new CacheSnapshotState(DataVersion.ZERO, DataVersion.ZERO, Forest.EMPTY,
          null);

  /**
   * Values keyed by row and attribute; it only holds values consistent with the forest and
   * versions of mySnapshotState.
   */
  private final RowValueMatrix myCachedValues = new RowValueMatrix();

  /**
   * this counts are not guaranteed to have strict relation to either of {@link #mySnapshotState}, states can get mixed up
   * e.g. if thread T1 calls {@link #validate()} then captures snapshot state S1 and then thread T2 modifies states
   * to S2 (still holding this instance lock), then ItemCounts apply calculated updates from T1 then cache value should
   * be processed by S1 and item counts should (not guaranteed but should) be processed by S2, so values states do not
   * exactly match. since we (do not intend at this moment but could) sometimes need to apply partial updates, it could
   * result in incoherence. e.g. if partial update was made for values and totally dropped counts, next partial update
   * could apply value delta to latest value which considered delta against earlier invalid item counts state. it could
   * theoretically get that incoherence remained forever.
   */
  private final ItemCounts myItemCounts;

  ForestValueCache(CacheEnv env, ItemTracker itemTracker, ForestService forestService, RowManager rowManager,
          CacheCounters counters, ForestSpec forestSpec) {
    myEnv = env;
    myItemTracker = itemTracker;
    myForestService = forestService;
    myRowManager = rowManager;
    myCounters = counters;
    myForestSpec = forestSpec;
    // Converts the configured timeout to nanoseconds to match System.nanoTime in isGoodToRemove;
    // for example 5000 becomes 5,000,000,000, assuming the setting is in milliseconds.
    myTimeout = myEnv.getAttributeEvictionTimeout() * 1000000L;
    myItemCounts = new ItemCounts(rowManager);
    myGeneration = GENERATION_INDEX.incrementAndGet();
  }

  ForestSpec getForestSpec() {
    return myForestSpec;
  }

  /** Clear value cache but keep containers. */
  public void clear() {
    synchronized (myLock) {
      // Values are dropped together with the snapshot reset, so any caller still holding the old
      // snapshot gets OutdatedCacheException instead of reading into the emptied matrix.
      myCachedValues.clear();
      replaceSnapshot(DataVersion.ZERO, DataVersion.ZERO, Forest.EMPTY, null);
    }
  }

  /**
   * Call after {@link #lockAttributes(Collection) locking attributes} before using values.
   * @return null if forest cannot be loaded coherently
   */
  @Nullable
  public CacheSnapshotState validate() throws StructureException {
    // Updates are fetched outside the lock because they may be slow; the versions read below are
    // rechecked under the lock before anything is applied.
    ForestSource source = myForestService.getForestSource(myForestSpec);
    DataVersion sinceForest;
    DataVersion sinceItems;
    synchronized (myLock) {
      sinceForest = mySnapshotState.getForestVersion();
      sinceItems = mySnapshotState.getItemsVersion();
    }
    for (int i = 0; i < COHERENCY_ATTEMPTS; i++) {
      VersionedForestUpdateWithGenerationMeta forestUpdate = getForestUpdate(source, sinceForest);
      ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(sinceItems);
      synchronized (myLock) {
        DataVersion newForestVersion = mySnapshotState.getForestVersion();
        DataVersion newItemVersion = mySnapshotState.getItemsVersion();
        // If another thread replaced the snapshot while updates were being fetched, those updates
        // are relative to stale versions; the loop retries from the new versions rather than
        // applying a wrong delta.
        if (!newForestVersion.equals(sinceForest) || !newItemVersion.equals(sinceItems)) {
          // some counters changed while computing updates, need to recompute updates from the updated values
          myCounters.count(CacheCounters.Stat.INCOHERENT_CACHE_VALIDATION_CYCLE);
          if (!newItemVersion.equals(sinceItems))
            myCounters.count(CacheCounters.Stat.INCOHERENT_CACHE_VALIDATION_ITEMS);
          if (!newForestVersion.equals(sinceForest))
            myCounters.count(CacheCounters.Stat.INCOHERENT_CACHE_VALIDATION_FOREST);
          sinceForest = newForestVersion;
          sinceItems = newItemVersion;
          continue;
        }
        // we can validate with obtained updates
        validateWithUpdates(forestUpdate, itemsUpdate);
        // Item counts are invalidated with the same forest update and its base version, under the
        // same lock, so they move forward together with the values.
        myItemCounts.invalidate(forestUpdate, sinceForest);
        // don't have to update sinceForest/sinceItems, we're out
        return mySnapshotState;
      }
    }
    myCounters.count(CacheCounters.Stat.INCOHERENT_CACHE_VALIDATION_FAILURE);
    logger.warn("cannot load coherent cache for " + myForestSpec);
    // Reached after all COHERENCY_ATTEMPTS retries lost the race; callers must handle a null
    // snapshot.
    return null;
  }

  private VersionedForestUpdateWithGenerationMeta getForestUpdate(ForestSource source, DataVersion sinceVersion) {
    // Sources that carry generation metadata keep it with the update so it ends up in the new
    // snapshot; other sources get null metadata.
    if (source instanceof ForestSourceWithMeta) {
      return ((ForestSourceWithMeta) source).getUpdateWithGenerationMeta(sinceVersion);
    }
    VersionedForestUpdate update = (VersionedForestUpdate) source.getUpdate(sinceVersion);
    return new VersionedForestUpdateWithGenerationMeta(update, null);
  }

  /**
   * Use when cache is guaranteed to be coherent yet with obtained update
   */
  private void validateWithUpdates(VersionedForestUpdateWithGenerationMeta forestUpdateWithMeta, ItemVersionUpdate itemUpdate) {
    // Forest changes are applied before item changes because item invalidation scans the latest
    // forest, which the forest step has just brought the values in line with.
    VersionedForestUpdate forestUpdate = forestUpdateWithMeta.getUpdate();
    validateForest(mySnapshotState.getForest(), forestUpdate);
    Forest actualForest = forestUpdate.getLatest().getForest();
    validateItems(actualForest, itemUpdate);
    DataVersion treeVersion = forestUpdate.getVersion();
    DataVersion itemsVersion = itemUpdate.getVersion();
    // The snapshot object is replaced only when a version moved; otherwise the same instance is
    // returned and snapshots held by other callers stay valid.
    if (!itemsVersion.equals(mySnapshotState.getItemsVersion()) || !treeVersion.equals(mySnapshotState.getForestVersion())) {
      replaceSnapshot(itemsVersion, treeVersion, actualForest, forestUpdateWithMeta.getMeta());
    }
  }

  private void replaceSnapshot(DataVersion itemsVersion, DataVersion forestVersion, Forest newForest,
          ForestGenerationMeta meta)
  {
    assert Thread.holdsLock(myLock);
    // Marks the old snapshot before swapping; checkSnapshot compares identity, so every later call
    // made with the old object fails.
    mySnapshotState.setOutdated();
    mySnapshotState = new CacheSnapshotState(itemsVersion, forestVersion, newForest, meta);
  }

  private void validateForest(Forest forest, VersionedForestUpdate forestUpdate) {
    if (forestUpdate.isEmptyUpdate())
      return;
    if (forestUpdate.isTotalUpdate()) {
      myCounters.count(CacheCounters.Stat.FOREST_TOTAL_UPDATE);
      // A total update carries no change list to invalidate by, so every cached value is dropped.
      myCachedValues.clear();
    } else {
      List<ForestChange> updates = forestUpdate.asIncremental().getUpdates();
      myCounters.count(CacheCounters.Stat.FOREST_INCREMENTAL_UPDATE);
      myCounters.count(CacheCounters.Stat.FOREST_INCREMENTAL_UPDATE_ENTRIES, updates.size());

      ArrayForest result = invalidateByForestUpdates(updates, forest);
      // Replaying the incremental changes over the cached forest must reproduce the latest forest;
      // a mismatch would mean the values were validated against a different structure.
      assert result.equals(forestUpdate.getLatest().getForest())
              : forestUpdate.getLatest().getForest() + " " + result;
    }
  }

  private void validateItems(Forest forest, ItemVersionUpdate itemsUpdate) {
    assert Thread.holdsLock(myLock);
    if (itemsUpdate.isEmptyUpdate())
      return;
    if (itemsUpdate.isTotalUpdate()) {
      myCounters.count(CacheCounters.Stat.ITEM_TOTAL_UPDATE);
      myCachedValues.clear();
    } else {
      Collection<ItemIdentity> items = itemsUpdate.getAffectedItems();
      myCounters.count(CacheCounters.Stat.ITEM_INCREMENTAL_UPDATE);
      myCounters.count(CacheCounters.Stat.ITEM_INCREMENTAL_UPDATE_ENTRIES, items.size());
      invalidateByItemUpdate(items, forest);
    }
  }

  private void invalidateByItemUpdate(Collection<ItemIdentity> items, Forest forest) {
    Invalidator invalidator = new Invalidator(forest);
    // Copied into a hash set so each row lookup below is a constant-time membership test.
    final Set<ItemIdentity> ids = new HashSet<>(items);
    // todo optimize; test without full scan
    WritableLongSet rows = new LongOpenHashSet();
    // Scans every row of the forest, because a changed item may appear in several rows.
    for (LongIterator ii : forest.getRows()) {
      long rowId = ii.value();
      ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
      if (ids.contains(itemId)) {
        rows.add(rowId);
        continue;
      }
      // A loop marker row has its own identity, so it is resolved through the row its long id
      // points to and invalidated if that row's item changed.
      if (CoreIdentities.isLoopMarker(itemId)) {
        itemId = myRowManager.getRow(itemId.getLongId()).getItemId();
        if (ids.contains(itemId)) {
          rows.add(rowId);
        }
      }
    }
    invalidator.onRows(rows);
  }

  /**
   * @param forest is consistent with the stuff inside {@link #myCachedValues values map}
   */
  private ArrayForest invalidateByForestUpdates(List<ForestChange> forestUpdates, Forest forest) {
    assert Thread.holdsLock(myLock);

    // Works on a copy so the snapshot's forest is left untouched; the copy ends as the latest
    // forest and is checked by the caller.
    ArrayForest forest2 = new ArrayForest(forest);

    if (!forestUpdates.isEmpty()) {
      // The invalidator is built over the copy, so each change is judged against the forest as it
      // stands right before that change.
      Invalidator invalidator = new Invalidator(forest2);
      // first invalidate
      for (ForestChange forestUpdate : forestUpdates) {
        // Invalidation must run before apply: for a Remove the removed rows are still in the copy,
        // so their indices, parents and subtrees can still be found.
        forestUpdate.accept(invalidator);
        // apply updates cumulatively while computing values because they're computed against arrays
        // which are consistent with the current map state
        forestUpdate.apply(forest2);
      }
      // Values of attributes with the non-unique-items id are dropped completely after any
      // incremental structure change, whichever rows it touched.
      removeAllNonUniqueItemsRelatedValues();
    }

    return forest2;
  }

  private void removeAllNonUniqueItemsRelatedValues() {
    // Removes the values but keeps the attribute states and their reference counts.
    for (CachedAttributeState attr : myAttributeState.values()) {
      if (attr.isNonUniqueItemsRelated()) {
        myCachedValues.removeAttribute(attr.getSpec());
      }
    }
  }

  public void lockAttributes(Collection<AttributeLoaderInfo<?>> attributes) {
    long now = System.nanoTime();
    synchronized (myLock) {
      for (AttributeLoaderInfo<?> loader : attributes) {
        AttributeSpec<?> spec = loader.getSpec();
        CachedAttributeState state = myAttributeState.get(spec);
        if (state == null) {
          state = new CachedAttributeState(spec, loader);
          myAttributeState.put(spec, state);
          // A newly tracked spec starts with no values, so nothing left in the matrix under that
          // spec from an earlier evicted state can be read.
          myCachedValues.removeAttribute(spec);
        } else if (!state.getDependenciesTypes().equals(loader.getDependenciesTypes())) {
          // Only warns; the existing state and its old dependency types stay in use, so
          // invalidation keeps following the old types.
          logger.warn("inconsistent attribute dependency structure for attribute " + spec +
                  ", value cache might need clearing");
        }
        // Retaining and stamping the access time before the sweep below means none of the
        // attributes just locked can be evicted by it, since their counts are at least one.
        state.retain();
        state.access(now);
      }
      for (Iterator<CachedAttributeState> ii = myAttributeState.values().iterator(); ii.hasNext();) {
        CachedAttributeState state = ii.next();
        // Evicts states whose lock count has dropped to zero or below and that have been idle
        // longer than myTimeout, together with all their values.
        if (state.isGoodToRemove(now)) {
          ii.remove();
          myCachedValues.removeAttribute(state.getSpec());
          myCounters.count(CacheCounters.Stat.EVICTED_ATTRIBUTES);
        }
      }
    }
  }

  public void releaseAttributes(Collection<AttributeLoaderInfo<?>> attributes) {
    synchronized (myLock) {
      for (AttributeLoaderInfo<?> attribute : attributes) {
        CachedAttributeState state = myAttributeState.get(attribute.getSpec());
        if (state != null) {
          // Each lockAttributes call must be paired with a release of the same collection;
          // otherwise the count never reaches zero and the attribute is never evicted.
          state.release();
        } else {
          assert false : attribute.getSpec();
          logger.warn("inconsistent state in " + this + ": " + attribute.getSpec() +
                  " is not found upon release");
        }
      }
    }
  }

  /**
   * Stores a value only if the snapshot is still current, so values computed against an older
   * forest or item version are never cached.
   */
  public <T> void setCoherentValue(CacheSnapshotState snapshot, long rowId, AttributeSpec<T> spec, AttributeValue<T> val)
          throws OutdatedCacheException
  {
    synchronized (myLock) {
      checkSnapshot(snapshot);
      myCachedValues.putValue(rowId, spec, val);
    }
  }

  public <T> AttributeValue<T> getCoherentValue(CacheSnapshotState snapshot, long rowId, AttributeSpec<T> spec)
          throws OutdatedCacheException
  {
    synchronized (myLock) {
      checkSnapshot(snapshot);
      return myCachedValues.getValue(rowId, spec);
    }
  }

  public int fillCoherently(CacheSnapshotState snapshot, LongList rows, Collection<AttributeSpec<?>> sourceAttributes,
          RowValueMatrix table) throws OutdatedCacheException
  {
    synchronized (myLock) {
      checkSnapshot(snapshot);
      return myCachedValues.fill(rows, sourceAttributes, table);
    }
  }

  public boolean isUniqueAndCoherent(CacheSnapshotState snapshot, ItemIdentity item) throws OutdatedCacheException {
    synchronized (myLock) {
      checkSnapshot(snapshot);
      // Uniqueness is judged on the snapshot's own forest and forest version, which match the
      // current state because checkSnapshot passed.
      return myItemCounts.isUnique(item, snapshot.getForest(), snapshot.getForestVersion());
    }
  }

  /**
   * Fill all cached coherent values to result and return those which were not present in value cache.
   */
  @NotNull
  public List<AttributeLoaderInfo<?>> fillRowCoherently(CacheSnapshotState snapshot, long row,
          Collection<AttributeLoaderInfo<?>> infos, LongSet rows, RowValueMatrix result)
          throws OutdatedCacheException
  {
    synchronized (myLock) {
      checkSnapshot(snapshot);
      // Returns the loaders whose value for this row was not found in the cache, so the caller
      // knows what still has to be loaded.
      return myCachedValues.fillRow(row, infos, rows, result);
    }
  }

  public boolean hasAllColumnValuesCoherently(CacheSnapshotState snapshot, LongList rows, AttributeLoaderInfo<?> attr) {
    synchronized (myLock) {
      checkSnapshot(snapshot);
      return myCachedValues.hasAllColumnValues(rows, attr);
    }
  }

  private void checkSnapshot(CacheSnapshotState snapshot) {
    // Identity comparison, not version equality: a snapshot recreated by clear or replaceSnapshot
    // is outdated even if its versions happen to match.
    if (mySnapshotState != snapshot)
      throw new OutdatedCacheException();
  }

  public boolean reportBrokenAttribute(AttributeSpec<?> spec) {
    synchronized (myLock) {
      CachedAttributeState state = myAttributeState.get(spec);
      // Returns true only the first time an attribute is marked broken; false when it is already
      // broken or not tracked at all.
      return state != null && state.setBroken();
    }
  }

  ForestCacheStats collectStats() {
    synchronized (myLock) {
      ForestCacheStats result = new ForestCacheStats();
      // Reports only which attributes have states; values are not counted.
      for (Map.Entry<AttributeSpec<?>, CachedAttributeState> e : myAttributeState.entrySet()) {
        result.addCachedAttribute(e.getKey());
      }
      return result;
    }
  }

  @Override
  public String toString() {
    return "ForestValueCache(" + myForestSpec + ", " + myGeneration + ')';
  }

  /**
   * Lock myLock
   */
  private class CachedAttributeState {
    /**
     * Fixed when the state is created; later loaders with different types only cause a warning in
     * lockAttributes.
     */
    private final Set<ForestDependencyType> myDependenciesTypes;
    private final AttributeSpec<?> mySpec;
    private final boolean myNonUniqueItemsRelated;

    private long myAccessTime;
    /**
     * Number of lockAttributes calls not yet matched by releaseAttributes; eviction requires it to
     * be zero or below.
     */
    private int myReferenceCount;
    private boolean myBroken;

    public CachedAttributeState(AttributeSpec<?> spec, AttributeLoaderInfo<?> loaderInfo) {
      mySpec = spec;
      myDependenciesTypes = loaderInfo.getDependenciesTypes();
      // Decided only by the spec id matching the string literal, whatever loader supplies it.
      myNonUniqueItemsRelated = "-non-unique-items".equals(spec.getId());
    }

    public Set<ForestDependencyType> getDependenciesTypes() {
      return myDependenciesTypes;
    }

    public AttributeSpec<?> getSpec() {
      return mySpec;
    }

    public boolean isNonUniqueItemsRelated() {
      return myNonUniqueItemsRelated;
    }

    public void retain() {
      assert Thread.holdsLock(myLock);
      myReferenceCount++;
    }

    public void release() {
      assert Thread.holdsLock(myLock);
      myReferenceCount--;
    }

    public void access(long now) {
      assert Thread.holdsLock(myLock);
      myAccessTime = now;
    }

    public boolean isGoodToRemove(long now) {
      assert Thread.holdsLock(myLock);
      // Both conditions are needed: an attribute still locked is kept however old its access time,
      // and an idle one is kept until the timeout passes.
      return now - myAccessTime > myTimeout && myReferenceCount <= 0;
    }

    public boolean setBroken() {
      assert Thread.holdsLock(myLock);
      // Reports whether this call changed the flag, so a repeated report of the same attribute
      // returns false.
      boolean changed = !myBroken;
      myBroken = true;
      return changed;
    }
  }

  /**
   * Lock myLock
   */
  private class Invalidator implements ForestChange.Visitor {
    /**
     * Attributes whose values flow down from ancestors; a change invalidates the subtree under the
     * affected parent.
     */
    private final List<AttributeSpec<?>> myDependentOnPropagates = new ArrayList<>();
    /**
     * Attributes computed from descendants; a change invalidates every ancestor on the path, and
     * the affected subtree for removals.
     */
    private final List<AttributeSpec<?>> myDependentOnAggregates = new ArrayList<>();
    /**
     * Attributes with neither dependency type; structure changes leave them alone and only item
     * changes in onRows invalidate them.
     */
    private final List<AttributeSpec<?>> myForestIndependents = new ArrayList<>();
    private final List<AttributeSpec<?>> myNonUniqueItemValueMaps = new ArrayList<>();
    private final Forest myForest;

    public Invalidator(Forest forest) {
      assert Thread.holdsLock(myLock);
      for (CachedAttributeState state : myAttributeState.values()) {
        AttributeSpec<?> spec = state.getSpec();
        if (state.isNonUniqueItemsRelated()) {
          // The non-unique-items spec itself is put in no list, since its values are dropped in
          // bulk by removeAllNonUniqueItemsRelatedValues.
          if (!spec.equals(DistinctAttributes.NON_UNIQUE_ITEMS_SPEC)) {
            myNonUniqueItemValueMaps.add(spec);
          }
          continue;
        }
        Set<ForestDependencyType> dependencyTypes = state.getDependenciesTypes();
        // An attribute depending on both AGGREGATE and PROPAGATE is put into both lists, so it is
        // invalidated along parent paths and in the affected subtrees.
        if (dependencyTypes.contains(ForestDependencyType.AGGREGATE)) {
          myDependentOnAggregates.add(spec);
        }
        if (dependencyTypes.contains(ForestDependencyType.PROPAGATE)) {
          myDependentOnPropagates.add(spec);
        } else if (!dependencyTypes.contains(ForestDependencyType.AGGREGATE)) {
          myForestIndependents.add(spec);
        }
      }
      myForest = forest;
    }

    @Override
    public void visit(ForestChange.Add change) {
      // Runs before the change is applied, so the added rows are not in the forest yet; only the
      // new parent's path and subtree are invalidated.
      invalidateAction(LongList.EMPTY, change.getUnder(), false);
    }

    @Override
    public void visit(ForestChange.Remove change) {
      // Removed rows lose their whole subtrees, which are still present because invalidation runs
      // before apply; -1 means there is no new parent.
      invalidateAction(change.getRemovedRows(), -1, true);
    }

    @Override
    public void visit(ForestChange.Move change) {
      // The moved rows are looked up at their old positions, and the new parent is handled
      // separately, so both old and new surroundings are invalidated.
      invalidateAction(change.getMovedRows(), change.getUnder(), false);
    }

    @Override
    public void visit(ForestChange.Reorder change) {
      // Reordering keeps the parent, so the parent subtrees reached through the children's own
      // parents cover propagating values.
      invalidateAction(change.getChildren(), -1, false);
    }

    public void onRows(LongSizedIterable rows) {
      // Covers the changed rows' ancestors and the subtrees of their parents, which include the
      // rows themselves; the loops below then drop the rows' own values for the remaining kinds.
      invalidateAction(rows, -1, false);
      for (AttributeSpec<?> spec : myDependentOnAggregates)
        invalidateRows(spec, rows);
      for (AttributeSpec<?> spec : myNonUniqueItemValueMaps)
        invalidateRows(spec, rows);
      for (AttributeSpec<?> spec : myForestIndependents)
        invalidateRows(spec, rows);
    }

    /**
     * Call for row removed/added/moved update
     * @param rows edit element roots
     * @param newPreviousParent new parent of change subtrees
     * @param allSubtreeRows true if full subtrees should be invalidated
     */
    private void invalidateAction(LongIterable rows, long newPreviousParent, boolean allSubtreeRows) {
      // invalidates parent paths of the affected rows (aggregates and non-unique item maps),
      // subtrees of the affected rows when requested, and the subtrees of their parents (propagates);
      // for a new parent, its path and its subtree are invalidated as well
      
      WritableLongSet parentAggregates = myDependentOnAggregates.isEmpty() && myNonUniqueItemValueMaps.isEmpty() ? null : new LongOpenHashSet();
      // Only removals need each row's full subtree; this set is used only for aggregate
      // attributes.
      WritableLongSet preparedSubtrees = !allSubtreeRows ? null : new LongOpenHashSet();
      WritableLongSet otherSubtrees = myDependentOnPropagates.isEmpty() ? null : new LongOpenHashSet();
      
      // nothing to invalidate
      if (parentAggregates == null && preparedSubtrees == null && otherSubtrees == null)
        return;
      
      for (LongIterator ii : rows) {
        // Rows absent from the forest are skipped, for example the rows of an Add, which are not
        // inserted yet.
        int changeRowIndex = myForest.indexOf(ii.value());
        if (changeRowIndex < 0)
          continue;
        if (parentAggregates != null) {
          parentAggregates.addAll(myForest.getParentPathForIndex(changeRowIndex));
        }
        if (preparedSubtrees != null) {
          preparedSubtrees.addAll(myForest.getRows().subList(changeRowIndex, myForest.getSubtreeEnd(changeRowIndex)));
        }
        if (otherSubtrees != null) {
          int pi = myForest.getParentIndex(changeRowIndex);
          // A negative parent index, for a root row, makes addParentSubtree take the whole forest,
          // since all roots share one level.
          addParentSubtree(otherSubtrees, pi);
        }
      }
      if (newPreviousParent >= 0) {
        // Zero skips the path lookup for the parent; the subtree step below still runs.
        if (parentAggregates != null && newPreviousParent != 0) {
          parentAggregates.addAll(myForest.getPath(newPreviousParent));
        }
        if (otherSubtrees != null) {
          int pi = myForest.indexOf(newPreviousParent);
          addParentSubtree(otherSubtrees, pi);
        }
      }
      for (AttributeSpec<?> spec : myDependentOnAggregates) {
        // Not null here: parentAggregates is created whenever this list is non-empty.
        invalidateRows(spec, parentAggregates);
        if (preparedSubtrees != null)
          invalidateRows(spec, preparedSubtrees);
      }
      for (AttributeSpec<?> spec : myNonUniqueItemValueMaps) {
        invalidateRows(spec, parentAggregates);
      }
      for (AttributeSpec<?> spec : myDependentOnPropagates) {
        invalidateRows(spec, otherSubtrees);
      }
    }

    private void addParentSubtree(WritableLongSet otherSubtrees, int pi) {
      // Takes all descendants of the parent at index pi; for example, in rows A, B, C, D with B
      // and C under A, index 0 yields B and C, and index -1 yields all four.
      int pe = pi >= 0 ? myForest.getSubtreeEnd(pi) : myForest.size();
      otherSubtrees.addAll(myForest.getRows().subList(pi + 1, pe));
    }

    private void invalidateRows(AttributeSpec<?> spec, LongSizedIterable rows) {
      assert Thread.holdsLock(myLock);
      int hits = myCachedValues.removeValues(spec, rows);
      // Removals count the rows asked for, and hits count the values that were actually cached and
      // dropped.
      myCounters.count(CacheCounters.Stat.CACHE_REMOVALS, rows.size());
      myCounters.count(CacheCounters.Stat.CACHE_REMOVAL_HITS, hits);
    }
  }
}
