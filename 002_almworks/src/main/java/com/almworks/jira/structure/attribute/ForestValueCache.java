/*
 * Keeps cached per-row attribute values for one forest spec valid by comparing the snapshot of
 * forest and item versions with fresh incremental updates, then invalidating only the values those
 * updates can reach. validate fetches a forest update and an item update since the snapshot
 * versions, retries until the snapshot has not moved in the meantime, runs validateWithUpdates
 * under myLock, and then replaces the snapshot and invalidates item counts. For each pass, an
 * Invalidator collects the attributes that still need work and groups them by an
 * InvalidationStrategy derived from their forest dependency types. It replays forest changes, item
 * changes and dependency trails, asking each strategy which rows a change touches; a null answer
 * means every value of that group is invalidated. Row indexes over the current forest are built
 * lazily and dropped whenever the invalidator's forest is reset.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.IntIterable;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongIterators;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableIntSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessExceptionHelper;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.forest.ForestSourceWithMeta;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.SubStructureDriver;
import com.almworks.jira.structure.util.IntegerStreams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row-keyed value cache for a single forest spec; all snapshot replacement and invalidation happen
 * while holding myLock, which several methods check by assertion.
 */
final class ForestValueCache extends BaseValueCache<Long, CachedAttributeState.RowBased<?>> {
  private static final Logger logger = LoggerFactory.getLogger(ForestValueCache.class);
  /**
   * Counter shared by all instances; each constructor takes the next value, so toString shows a
   * different generation number for every cache created.
   */
  private static final AtomicInteger GENERATION_INDEX = new AtomicInteger(0);

  /**
   * Upper bound on how many times validate re-fetches updates after finding that the snapshot
   * moved while they were being fetched; read from a dark feature with a default of 100.
   */
  private final int myCoherencyAttempts =
      DarkFeatures.getInteger("structure.attribute.fvc.coherencyAttempts", 100);

  private final ItemTracker myItemTracker;
  private final ItemResolver myItemResolver;
  private final ForestService myForestService;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final ValueCacheListener myValueCacheListener;
  private final int myGeneration;
  private final ForestSpec myForestSpec;
  /**
   * Guards mySnapshotState and the work done on the shared item map; getItemToRowMap,
   * replaceSnapshot, invalidateByItemUpdate and the invalidator's collect step assert that it is
   * held.
   */
  private final Object myLock = new Object();
  /**
   * Starts with ZERO versions, an empty forest and no generation meta, so the first validate asks
   * both sources for updates since ZERO.
   */
  private CacheSnapshotState mySnapshotState = new CacheSnapshotState(
      DataVersion.ZERO, DataVersion.ZERO, Forest.EMPTY, null, DataVersion.ZERO, DataVersion.ZERO);

  private final ItemCounts myItemCounts;
  private final ItemToForestRowMap myItemMap;
  /**
   * Issues the sequence number stamped on every value invalidated in one validation pass and
   * stored in the new snapshot.
   */
  private final CalculationSequence myForestSequence;
  // if an update does not change forest, this sequence is not incremented
  private DataVersion myForestUpdateSequence = DataVersion.ZERO;

  ForestValueCache(ItemTracker itemTracker, ItemResolver itemResolver, ForestService forestService,
    AttributeProcessRegistry attributeProcessRegistry, ValueCacheListener valueCacheListener, RowManager rowManager,
    AttributePerformanceTracker performanceTracker, ForestSpec forestSpec)
  {
    super(attributeProcessRegistry);
    myItemTracker = itemTracker;
    myItemResolver = itemResolver;
    myForestService = forestService;
    myValueCacheListener = valueCacheListener;
    myPerformanceTracker = performanceTracker;
    myForestSpec = forestSpec;
    myItemCounts = new ItemCounts(rowManager);
    myGeneration = GENERATION_INDEX.incrementAndGet();
    myItemMap = new ItemToForestRowMap(rowManager);
    // The sequence name includes the forest spec.
    myForestSequence = new CalculationSequence("forestCache:" + forestSpec);
  }

  ForestSpec getForestSpec() {
    return myForestSpec;
  }

  @Override
  protected AttributeProcessDimension getClearDimension() {
    return AttributeProcessDimension.forForest(myForestSpec);
  }

  @Override
  protected AttributeProcessDimension getClearForUserDimension(@NotNull String userKey) {
    return AttributeProcessDimension.forUserAndForest(userKey, myForestSpec);
  }

  /**
   * Returns the new snapshot, or null when no coherent pair of updates could be fetched within
   * myCoherencyAttempts tries; the body runs through CalculationSequence.withOverflowProtection,
   * which is handed this::clear.
   */
  @Nullable
  public CacheSnapshotState validate(DependencyTrailInvalidatorForRowCache trailInvalidator, AttributeProcess attributeProcess)
      throws StructureException, AttributeProcessException
  {
    ForestSource source = myForestService.getForestSource(myForestSpec);
    return CalculationSequence.withOverflowProtection(this::clear, () -> {
      DataVersion forestUpdateFrom;
      DataVersion itemsUpdateFrom;
      // Baselines are read under the lock, but the updates are fetched outside it, so another
      // thread may replace the snapshot in between; the check inside the loop catches that.
      synchronized (myLock) {
        forestUpdateFrom = mySnapshotState.getForestVersion();
        itemsUpdateFrom = mySnapshotState.getItemsVersion();
      }
      for (int i = 0; i < myCoherencyAttempts; i++) {
        // Both updates are requested from the same pair of baselines so that they describe one
        // consistent step.
        VersionedForestUpdateWithGenerationMeta forestUpdate = getForestUpdate(source, forestUpdateFrom);
        ItemVersionUpdate itemsUpdate = myItemTracker.getUpdate(itemsUpdateFrom);

        synchronized (myLock) {
          DataVersion forestVersion = mySnapshotState.getForestVersion();
          DataVersion itemsVersion = mySnapshotState.getItemsVersion();
          // Both versions are compared. When either is stale both baselines are reset, so both
          // updates are re-fetched from the same snapshot.
          boolean forestCoherent = forestVersion.equals(forestUpdateFrom);
          if (!forestCoherent || !itemsVersion.equals(itemsUpdateFrom)) {
            forestUpdateFrom = forestVersion;
            itemsUpdateFrom = itemsVersion;

            // Each retry is counted before looping again with the refreshed baselines.
            myPerformanceTracker
                    .count(AttributePerformanceEvent.INCOHERENT_CACHE_VALIDATION_FOREST);
            continue;
          }
          // The sequence is drawn only once coherence is confirmed, so every value invalidated in
          // this pass and the new snapshot share one number.
          DataVersion sequence = myForestSequence.next();
          validateWithUpdates(forestUpdate, itemsUpdate, sequence.getVersion(), trailInvalidator, attributeProcess);
          replaceSnapshot(itemsUpdate, forestUpdate, sequence);
          // Item counts get the applied forest update together with the old forest version it
          // started from.
          myItemCounts.invalidate(forestUpdate, forestUpdateFrom);
          return mySnapshotState;
        }
      }

      // Reached only when every attempt found the snapshot changed under it.
      myPerformanceTracker.count(AttributePerformanceEvent.INCOHERENT_CACHE_VALIDATION_FAILURE);
      logger.warn("cannot load coherent cache for " + myForestSpec);

      return null;
    });
  }

  /**
   * Sources that carry generation meta supply it with the update; any other source's plain update
   * is wrapped with null meta, which replaceSnapshot then stores as is.
   */
  private VersionedForestUpdateWithGenerationMeta getForestUpdate(ForestSource source, DataVersion sinceVersion) {
    if (source instanceof ForestSourceWithMeta) {
      return ((ForestSourceWithMeta) source).getUpdateWithGenerationMeta(sinceVersion);
    } else {
      VersionedForestUpdate update = source.getUpdate(sinceVersion);
      return new VersionedForestUpdateWithGenerationMeta(update, null);
    }
  }

  private void validateWithUpdates(VersionedForestUpdateWithGenerationMeta forestUpdateWithMeta,
    ItemVersionUpdate itemUpdate, int sequence, DependencyTrailInvalidatorForRowCache trailInvalidator,
    AttributeProcess attributeProcess)
    throws AttributeProcessException
  {
    VersionedForestUpdate forestUpdate = forestUpdateWithMeta.getUpdate();
    // A full update on either side leaves no delta to trace, so every cached value is invalidated
    // at this sequence; the counters record which side was full.
    if (forestUpdate.isFull() || itemUpdate.isFull()) {
      if (forestUpdate.isFull())
        myPerformanceTracker.count(AttributePerformanceEvent.FOREST_TOTAL_UPDATE);
      if (itemUpdate.isFull())
        myPerformanceTracker.count(AttributePerformanceEvent.ITEM_TOTAL_UPDATE);
      invalidateValues(sequence, attributeProcess);
      return;
    }
    // Any forest change wipes attributes marked non-unique-items related outright; the collect
    // step below skips them, so they never take part in row-level invalidation.
    if (!forestUpdate.isEmpty()) {
      removeAllNonUniqueItemsRelatedValues(sequence, attributeProcess);
    }
    Invalidator invalidator = new Invalidator(sequence, attributeProcess);
    // After each stage, attributes that got fully invalidated have been removed, so the pass stops
    // as soon as none are left.
    invalidator.collectAttributesAndInvalidateLimitAndGlobalTrails(itemUpdate.getAffectedItems());
    if (!invalidator.hasAnyWork())
      return;
    // Forest changes are replayed against the forest as it was before them; only after that does
    // the invalidator switch to the latest forest.
    invalidateByForestUpdates(invalidator, forestUpdate);
    if (!invalidator.hasAnyWork())
      return;
    Forest forest = forestUpdate.getLatest().getForest();
    invalidator.setForest(forest);
    // The supplier refreshes the shared item map to the latest forest's rows and version when
    // called, so it is only touched if the item or trail stage asks for it.
    Supplier<ItemToForestRowMap> itemMapSupplier = () -> getItemToRowMap(forest, forestUpdate.getVersion());
    invalidateByItemUpdate(invalidator, itemUpdate, itemMapSupplier);
    if (!invalidator.hasAnyWork())
      return;
    invalidateByDependencyTrails(invalidator, trailInvalidator, itemMapSupplier);
  }

  /**
   * The trail invalidator reports either rows of one attribute, which are widened by that
   * attribute's strategy, or a state that must be dropped entirely.
   */
  private void invalidateByDependencyTrails(Invalidator invalidator, DependencyTrailInvalidatorForRowCache trailInvalidator,
    Supplier<ItemToForestRowMap> itemMapSupplier)
    throws AttributeProcessException
  {
    trailInvalidator.process(itemMapSupplier,
      (state, rows) -> invalidator.invalidateDependentTrails(state.getAttributeKey(), rows),
      state -> invalidator.invalidateAll(state));
  }

  private void invalidateByItemUpdate(Invalidator invalidator, ItemVersionUpdate itemUpdate,
    Supplier<ItemToForestRowMap> itemMapSupplier)
    throws AttributeProcessException
  {
    // Requires myLock because the item map is shared across passes.
    assert Thread.holdsLock(myLock);
    if (!itemUpdate.isEmpty()) {
      assert !itemUpdate.isFull();
      Collection<ItemIdentity> items = itemUpdate.getAffectedItems();
      myPerformanceTracker.count(AttributePerformanceEvent.ITEM_INCREMENTAL_UPDATE);
      myPerformanceTracker.count(AttributePerformanceEvent.ITEM_INCREMENTAL_UPDATE_ENTRIES, items.size());
      ItemToForestRowMap itemMap = itemMapSupplier.get();
      // If an affected item is a structure included into this forest by a sub-structure generator,
      // every attribute is invalidated and the method returns without per-row work.
      Predicate<ItemIdentity> isSubStructureInForest = getSubStructureInForestChecker(itemMap.getNonIssueIdentities());
      LongOpenHashSet rows = new LongOpenHashSet();
      for (ItemIdentity item: items) {
        if (isSubStructureInForest.test(item)) {
          invalidator.invalidateAll();
          return;
        }
        // Rows of all affected items are merged into one set so each strategy group widens them
        // only once.
        LongIterable affectedRows = itemMap.getRows(item);
        rows.addAll(affectedRows);
      }
      if (!rows.isEmpty()) {
        invalidator.invalidateRows(rows);
      }
      if (!items.isEmpty()) {
        // Direct trails are matched by item identity, not by row.
        invalidator.invalidateDirectTrails(items);
      }
    }
  }

  /**
   * The generator scan sits in a memoized Supplier and runs only when a structure identity is
   * tested; the && in the predicate keeps other items from triggering it.
   */
  private Predicate<ItemIdentity> getSubStructureInForestChecker(@NotNull Stream<ItemIdentity> items) {
    Supplier<Set<Long>> subStructuresInForest = StructureUtil.memoize(() -> items.filter(CoreIdentities::isGenerator)
            .map(itemId -> myItemResolver.resolveItem(itemId, GeneratorDriver.class))
            .filter(item -> item instanceof SubStructureDriver)
            .map(SubStructureDriver.class::cast)
            .map(SubStructureDriver::getStructureId)
            .collect(Collectors.toSet()));
    // For example, a generator item resolving to a SubStructureDriver with structure id 42 makes
    // the structure identity with long id 42 test true.
    return item -> CoreIdentities.isStructure(item) && subStructuresInForest.get().contains(item.getLongId());
  }

  private void invalidateByForestUpdates(Invalidator invalidator, VersionedForestUpdate forestUpdate)
      throws AttributeProcessException {
    if (forestUpdate.isEmpty())
      return;
    // Only non-empty, non-full updates get here, so the update can be viewed as incremental.
    List<ForestChange> updates = forestUpdate.asIncremental().getUpdates();
    myPerformanceTracker.count(AttributePerformanceEvent.FOREST_INCREMENTAL_UPDATE);
    myPerformanceTracker.count(AttributePerformanceEvent.FOREST_INCREMENTAL_UPDATE_ENTRIES, updates.size());
    // Changes are replayed on a copy of the snapshot forest; before each change the invalidator is
    // re-pointed at the copy so strategies index rows in their pre-change positions, and setForest
    // drops the cached indexes because the copy mutates between changes.
    ArrayForest modifiableForest = new ArrayForest(mySnapshotState.getForest());
    for (ForestChange update : updates) {
      invalidator.setForest(modifiableForest);
      AttributeProcessExceptionHelper.accept(update, invalidator);
      update.apply(modifiableForest);
    }
    // The replayed copy must equal the update's latest forest, which checks that the snapshot
    // forest was the update's true base.
    assert modifiableForest.equals(forestUpdate.getLatest().getForest()) :
            forestUpdate.getLatest().getForest() + " " + modifiableForest;
  }

  private void replaceSnapshot(@Nullable ItemVersionUpdate itemsUpdate,
    @Nullable VersionedForestUpdateWithGenerationMeta forestUpdate, DataVersion sequence)
  {
    assert Thread.holdsLock(myLock);
    // A null item update yields version ZERO; a null forest update yields version ZERO, an empty
    // forest and no meta.
    DataVersion itemsVersion = itemsUpdate == null ? DataVersion.ZERO : itemsUpdate.getVersion();
    DataVersion forestVersion = DataVersion.ZERO;
    Forest forest = Forest.EMPTY;
    ForestGenerationMeta meta = null;
    if (forestUpdate != null) {
      VersionedForestUpdate versionedUpdate = forestUpdate.getUpdate();
      forestVersion = versionedUpdate.getVersion();
      forest = versionedUpdate.getLatest().getForest();
      meta = forestUpdate.getMeta();
      // myForestUpdateSequence advances only when the forest actually changed, so the snapshot
      // carries both the current sequence and the last forest-changing one.
      if (!forestUpdate.getUpdate().isEmpty())
        myForestUpdateSequence = sequence;
    }
    mySnapshotState = new CacheSnapshotState(itemsVersion, forestVersion, forest, meta, sequence, myForestUpdateSequence);
  }

  /**
   * Updates the single shared map in place and returns that same instance, so results from an
   * earlier call reflect the latest update.
   */
  public ItemToForestRowMap getItemToRowMap(Forest forest, DataVersion forestVersion) {
    assert Thread.holdsLock(myLock);
    myItemMap.update(forest.getRows(), forestVersion);
    return myItemMap;
  }

  /**
   * Whole-state invalidation for every attribute whose state is non-unique-items related.
   */
  private void removeAllNonUniqueItemsRelatedValues(int sequence, AttributeProcess attributeProcess) throws
          AttributeProcessException {
    forEachAttribute((spec, state) -> {
      if (state.isNonUniqueItemsRelated())
        state.invalidateAll(sequence);
    }, attributeProcess);
  }

  @Override
  protected void useAttribute(AttributeSpec<?> spec, CachedAttributeState.RowBased<?> state, AttributeLoaderInfo<?> loader) {
    super.useAttribute(spec, state, loader);
    // The state keeps its own dependency types, which are what choose its invalidation strategy,
    // so a mismatch with the loader only produces a warning.
    if (!state.getDependenciesTypes().equals(loader.getForestDependencies()))
      logger.warn("inconsistent attribute dependency structure for attribute " + spec
        + ", value cache might need clearing");
  }

  /**
   * Unchecked cast of the stored state; an empty Optional when no state exists for the key.
   */
  private <T> Optional<CachedAttributeState.RowBased<T>> state(AttributeKey<T> attributeKey, AttributeProcess attributeProcess)
          throws AttributeProcessException {
    //noinspection unchecked
    CachedAttributeState.RowBased<T> state = (CachedAttributeState.RowBased<T>) getAttributeState(attributeKey, attributeProcess);
    return Optional.ofNullable(state);
  }

  @Override
  public String toString() {
    return "ForestValueCache(" + myForestSpec + ", " + myGeneration + ')';
  }

  /**
   * A zero "after" means there is no preceding sibling, so the parent is used: after 0, under 7
   * gives 7; after 5, under 7 gives 5.
   */
  private static long afterOrUnder(long after, long under) {
    return (after == 0) ? under : after;
  }

  /**
   * One-element list holding the value.
   */
  private static LongList singleton(long value) {
    return LongCollections.repeat(value, 1);
  }


  @Override
  public <T> CachedAttributeState.RowBased<T> createState(AttributeLoaderInfo<T> loaderInfo, AttributeKey<T> key) {
    return new CachedAttributeState.RowBased<>(myValueCacheListener, loaderInfo, key);
  }

  public ItemCounts getItemCounts() {
    return myItemCounts;
  }

  /**
   * Per-pass worker, created with the pass sequence; it keeps the attributes still needing
   * row-level work, grouped by strategy, and lazily built indexes over the current forest.
   */
  private class Invalidator implements AttributeProcessExceptionHelper.ProcessForestChangeVisitor {
    private final int mySequence;
    private final AttributeProcess myAttributeProcess;
    /**
     * Contains attributes that were not invalidated while collecting attributes
     * {@link #collectAttributesAndInvalidateLimitAndGlobalTrails(Set)}.
     */
    private final Map<AttributeKey<?>, ForestValueCache.InvalidationStrategy> myAttributes;
    /**
     * contains the attributes from {@link #myAttributes}, grouped by invalidation strategy
     */
    private final Map<ForestValueCache.InvalidationStrategy, List<AttributeKey<?>>> myAttributeGroups = new LinkedHashMap<>(InvalidationStrategy.STRATEGIES.length);
    /**
     * Forest against which row positions are resolved; myRowIndex and myIndexedForest are built
     * from it on demand and cleared by setForest.
     */
    @Nullable
    private Forest myForest;
    @Nullable
    private LongListHashIndex myRowIndex;
    @Nullable
    private IndexedForest myIndexedForest;

    public Invalidator(int sequence, AttributeProcess attributeProcess) {
      mySequence = sequence;
      myAttributeProcess = attributeProcess;
      // Sized for the number of cached attributes, the most that can be queued.
      myAttributes = new LinkedHashMap<>(getAttributeCount());
    }

    /**
     * Attributes handled here by limit or global trail are finished; each remaining one goes into
     * myAttributes and into its strategy's group, and groups keep first-seen order.
     */
    public void collectAttributesAndInvalidateLimitAndGlobalTrails(Set<ItemIdentity> updatedItems) throws AttributeProcessException {
      assert Thread.holdsLock(myLock);
      forEachAttribute((attributeKey, state) -> {
        if (state.isNonUniqueItemsRelated())
          return;
        if (state.invalidateThroughLimit(mySequence))
          return; // already invalidated
        if (state.invalidateThroughGlobalTrail(updatedItems, mySequence))
          return; // already invalidated
        var strategy = InvalidationStrategy.getStrategy(state.getDependenciesTypes());
        myAttributes.put(attributeKey, strategy);
        myAttributeGroups.computeIfAbsent(strategy, groupStrategy -> new ArrayList<>()).add(attributeKey);

      }, myAttributeProcess);
    }

    public boolean hasAnyWork() {
      return !myAttributes.isEmpty();
    }

    public void setForest(@NotNull Forest forest) {
      myForest = forest;
      myIndexedForest = null;
      myRowIndex = null;
    }

    /**
     * Row 0 stands for no row and maps to -1; callers treat any negative index as "not in the
     * forest".
     */
    private int indexOf(long row) {
      assert myForest != null;
      if (row == 0)
        return -1;
      LongListHashIndex rowIndex = myRowIndex;
      if (rowIndex == null) {
        myRowIndex = rowIndex = new LongListHashIndex(myForest.getRows());
      }
      return rowIndex.indexOf(row);
    }

    /**
     * Each forest-change visit asks every group's strategy for rows affected by that change and
     * invalidates them.
     */
    @Override
    public void visit(ForestChange.Add add) throws AttributeProcessException {
      invalidateAttributes(s -> s.invalidateByAdd(add, this));
    }

    @Override
    public void visit(ForestChange.Remove remove) throws AttributeProcessException {
      invalidateAttributes(s -> s.invalidateByRemove(remove, this));
    }

    @Override
    public void visit(ForestChange.Move move) throws AttributeProcessException {
      invalidateAttributes(s -> s.invalidateByMove(move, this));
    }

    @Override
    public void visit(ForestChange.Reorder reorder) throws AttributeProcessException {
      invalidateAttributes(s -> s.invalidateByReorder(reorder, this));
    }

    public void invalidateRows(LongIterable rows) throws AttributeProcessException {
      invalidateAttributes(s -> s.invalidateRows(rows, this));
    }

    /**
     * @param rowSupplier returning null means invalidate all attributes of the group
     */
    private void invalidateAttributes(Function<ForestValueCache.InvalidationStrategy, LongIterable> rowSupplier) throws AttributeProcessException {
      Iterator<Map.Entry<InvalidationStrategy, List<AttributeKey<?>>>> it = myAttributeGroups.entrySet().iterator();
      nextGroup:
      while (it.hasNext()) {
        var e = it.next();
        List<AttributeKey<?>> attributeKeys = e.getValue();
        if (attributeKeys.isEmpty())
          continue;
        LongIterable rows = rowSupplier.apply(e.getKey());
        if (rows == null) {
          // invalidate all in this group
          for (var attributeKey: attributeKeys) {
            state(attributeKey, myAttributeProcess).ifPresent(s -> s.invalidateAll(mySequence));
            myAttributes.remove(attributeKey);
          }
          it.remove();
          continue nextGroup;
        }
        for (var attributeKey: attributeKeys) {
          state(attributeKey, myAttributeProcess).ifPresent(s -> s.invalidateValues(rows, mySequence));
        }
      }
    }

    /**
     * For each queued attribute the state reports rows reached through direct trails into a reused
     * array, cleared per attribute; when the strategy widens them to null, the entry is removed
     * through the map iterator to keep iterating valid.
     */
    public void invalidateDirectTrails(Collection<ItemIdentity> updatedItems) throws AttributeProcessException {
      LongArray invalidatedRows = new LongArray();
      Iterator<Map.Entry<AttributeKey<?>, InvalidationStrategy>> it = myAttributes.entrySet().iterator();
      while (it.hasNext()) {
        var e = it.next();
        AttributeKey<?> attributeKey = e.getKey();
        CachedAttributeState.RowBased<?> state = state(attributeKey, myAttributeProcess).orElse(null);
        if (state == null)
          continue;
        invalidatedRows.clear();
        state.invalidateValuesThroughDirectTrail(updatedItems, invalidatedRows::add);
        if (!invalidatedRows.isEmpty()) {
          InvalidationStrategy strategy = e.getValue();
          processInvalidationByTrail(invalidatedRows, state, strategy, () -> {
            it.remove();
            removeSpecFromGroup(strategy, attributeKey);
          });
        }
      }
    }

    /**
     * Attributes no longer queued, because they were already fully invalidated or never queued,
     * are ignored.
     */
    public void invalidateDependentTrails(AttributeKey<?> attributeKey, LongIterable rows) throws AttributeProcessException {
      var strategy = myAttributes.get(attributeKey);
      if (strategy == null)
        return;
      state(attributeKey, myAttributeProcess).ifPresent(state -> processInvalidationByTrail(rows, state, strategy, () -> removeSpec(attributeKey)));
    }

    private void removeSpec(AttributeKey<?> attributeKey) {
      var strategy =  myAttributes.remove(attributeKey);
      if (strategy != null)
        removeSpecFromGroup(strategy, attributeKey);
    }

    private void removeSpecFromGroup(InvalidationStrategy strategy, AttributeKey<?> attributeKey) {
      List<AttributeKey<?>> group = myAttributeGroups.get(strategy);
      if (group != null)
        group.remove(attributeKey);
    }

    /**
     * The strategy widens the trail rows; null means the whole state is invalidated and the
     * cleanup removes the attribute from further work.
     */
    private void processInvalidationByTrail(LongIterable rowsInvalidatedByTrail, CachedAttributeState<Long, ?> state, InvalidationStrategy strategy, Runnable fullInvalidationCleanup) {
      LongIterable rows = strategy.invalidateRows(rowsInvalidatedByTrail, this);
      if (rows == null) {
        state.invalidateAll(mySequence);
        fullInvalidationCleanup.run();
      } else
        state.invalidateValues(rows, mySequence);
    }

    /**
     * Applies to every attribute, queued or not; removeSpec tolerates keys missing from
     * myAttributes.
     */
    private void invalidateAll() throws AttributeProcessException {
      forEachAttribute((key, state) -> invalidateAll(state), myAttributeProcess);
    }

    private void invalidateAll(CachedAttributeState<Long, ?> state) {
      state.invalidateAll(mySequence);
      removeSpec(state.getAttributeKey());
    }

    /**
     * Move handling for propagating attributes: the new parent's descendants plus the descendants
     * of each moved row's old parent; a new parent of 0 gives index -1 and so null, invalidating
     * the whole group.
     */
    private LongIterable getParentSubtreesForRowsAndNewParentSubtree(LongList rows, long newParent) {
      int idx = indexOf(newParent);
      LongList subtree = getSubtreeExclusiveOfParentAt(idx);
      if (subtree == null)
        return null;
      WritableLongSet set = LongOpenHashSet.createFrom(subtree);
      return addParentSubtreesExclusiveOfParent(rows, set);
    }

    /**
     * Parents of the moved rows and the new parent, closed upward to the roots, plus the
     * super-root -1; rows not found map to -1 and are filtered out.
     */
    private LongIterable getAncestorsForMovedRowsIncludingNewPosition(LongList rows, long newParent) {
      IntStream parentIndexes = getParents(rows, newParent);
      IntStream ancestorIndexes = closeTransitively(parentIndexes, this::getParentIndexAt);
      WritableLongSet set = IntegerStreams.collectSet(ancestorIndexes.mapToLong(indexedForest()::row));
      set.add(-1);
      return set;
    }

    private IntStream getParents(LongList rows, long newParent) {
      IntStream parentIndexes = IntegerStreams.asStream(rows)
              .mapToInt(this::indexOf)
              .map(this::getParentIndexAt)
              .filter(i -> i >= 0);
      parentIndexes = addIndexOfRowToStream(parentIndexes, newParent);
      return parentIndexes;
    }

    /**
     * Climbs from each start index until reaching a negative index or one already collected, since
     * everything above it was collected then; for example, starts 5 and 7 sharing parent 2 with
     * root 0 collect 5, 2, 0, then 7 and stop at 2.
     */
    private IntStream closeTransitively(IntStream indexStream, IntUnaryOperator operator) {
      WritableIntSet set = new IntOpenHashSet();
      indexStream.forEach(idx -> {
        while (idx >= 0 && set.include(idx)) {
          idx = operator.applyAsInt(idx);
        }
      });
      return IntegerStreams.asStream((IntIterable) set);
    }

    /**
     * Rows 0 and below are not looked up, so no index is added for them.
     */
    private IntStream addIndexOfRowToStream(IntStream indexStream, long optionalRow) {
      int idx = optionalRow <= 0 ? -1 : indexOf(optionalRow);
      if (idx >= 0)
        indexStream = IntStream.concat(indexStream, IntStream.of(idx));
      return indexStream;
    }

    private LongIterable getParentSubtreesExclusiveOfParent(LongIterable rows) {
      return addParentSubtreesExclusiveOfParent(rows, new LongOpenHashSet());
    }

    /**
     * Adds to {@code set} the subtrees of the parents of all rows, excluding the parents themselves.
     * Rows already contained in the set are skipped.
     * If some subtree cannot be determined (row or parent is not in {@link #myForest}) returns {@code null}.
     */
    private LongIterable addParentSubtreesExclusiveOfParent(@NotNull LongIterable rows, @NotNull WritableLongSet set) {
      // A row already in the set lies under some parent already added, so its own parent's subtree
      // is already contained and is skipped.
      for (LongIterator rowIterator: rows) {
        long row = rowIterator.value();
        if (set.contains(row))
          continue;
        // A top-level or missing row has no parent index, so the method returns null and the whole
        // group gets invalidated.
        int idx = getParentIndexAt(indexOf(row));
        if (idx < 0)
          return null;
        LongIterable subtree = getSubtreeExclusiveOfParentAt(idx);
        if (subtree == null)
          return null;
        set.addAll(subtree);
      }
      return set;
    }

    /**
     * Rows present in the forest, their ancestors and the super-root (-1)
     */
    private LongIterable getRowsAndTheirAncestors(LongIterable rows) {
      WritableLongSet set = new LongOpenHashSet();
      for (LongIterator rowIterator: rows) {
        long row = rowIterator.value();
        int idx = indexOf(row);
        if (idx < 0 || !set.include(row)) {
          continue;
        }
        idx = getParentIndexAt(idx);
        while (idx >= 0 && set.include(indexedForest().row(idx))) {
          idx = getParentIndexAt(idx);
        }
      }
      set.add(-1);
      return set;
    }

    /**
     * Negative indexes pass through as -1 so chained lookups stay safe.
     */
    private int getParentIndexAt(int idx) {
      return idx < 0 ? -1 : indexedForest().parent(idx);
    }

    @Nullable
    private LongList getSubtreeExclusiveOfParent(long row) {
      return getSubtreeExclusiveOfParentAt(indexOf(row));
    }

    /**
     * subtreeEnd is exclusive; a row with no children yields an empty list, otherwise the rows
     * after it up to the end, e.g. index 3 with end 6 gives the rows at 4 and 5.
     */
    @Nullable
    private LongList getSubtreeExclusiveOfParentAt(int idx) {
      if (idx < 0) {
        return null;
      }
      IndexedForest indexedForest = indexedForest();
      int end = indexedForest.subtreeEnd(idx);
      if (end <= idx + 1)
        return LongList.EMPTY;
      return indexedForest.getForest().getRows().subList(idx + 1, end);
    }

    /**
     * Each found row is added by include before the leaf check, so leaf rows are still invalidated
     * themselves; non-leaf rows add their full subtree including the row.
     */
    private LongIterable getRowsSubtrees(@NotNull LongIterable rows) {
      WritableLongSet set = new LongOpenHashSet();
      IndexedForest indexedForest = indexedForest();
      for (LongIterator rowIterator: rows) {
        long row = rowIterator.value();
        int idx = indexOf(row);
        if (idx < 0 || !set.include(row)) {
          continue;
        }
        int end = indexedForest.subtreeEnd(idx);
        if (end <= idx + 1)
          continue;
        set.addAll(indexedForest.getForest().getRows().subList(idx, end));
      }
      return set;
    }

    /**
     * Row 0 yields only the super-root; a missing row yields nothing; otherwise the row itself,
     * each ancestor up to its root, then -1.
     */
    private LongIterable getAncestors(long row) {
      if (row == 0)
        return LongArray.create(-1L);
      int idx = indexOf(row);
      if (idx < 0)
        return LongList.EMPTY;
      IndexedForest indexedForest = indexedForest();
      LongArray ancestors = new LongArray(indexedForest.depth(idx) + 1);
      while (idx >= 0) {
        ancestors.add(indexedForest.row(idx));
        idx = indexedForest.parent(idx);
      }
      ancestors.add(-1);
      return ancestors;
    }

    /**
     * Built on first use from myForest and reused until setForest replaces it.
     */
    @NotNull
    private IndexedForest indexedForest() {
      IndexedForest indexedForest = myIndexedForest;
      if (indexedForest == null) {
        assert myForest != null;
        myIndexedForest = indexedForest = new IndexedForest(myForest);
      }
      return indexedForest;
    }

    public LongIterable getForestTail(LongIterable rows, boolean inclusive) {
      return getForestTail(rows.iterator(), inclusive);
    }

    public LongIterable getForestTail(long row, boolean inclusive) {
      return getForestTail(ForestValueCache.singleton(row).iterator(), inclusive);
    }

    /**
     * Any row of 0 or below or missing from the forest returns null, invalidating the whole group;
     * an empty input leaves the minimum at Integer.MAX_VALUE and so yields an empty tail.
     */
    public LongIterable getForestTail(@NotNull LongIterator rowsIterator, boolean inclusive) {
      int minIndex = Integer.MAX_VALUE;
      while (rowsIterator.hasNext()) {
        long row = rowsIterator.nextValue();
        if (row <= 0)
          return null;
        int index = indexOf(row);
        if (index < 0)
          return null; // row is no longer in forest
        if (index < minIndex)
          minIndex = index;
      }
      return getForestTailByIndex(minIndex, inclusive);
    }

    /**
     * Index 0 or below returns null, treated as invalidate all; with ten rows, index 4 gives rows
     * 4 to 9 inclusive or 5 to 9 exclusive.
     */
    private LongIterable getForestTailByIndex(int index, boolean inclusive) {
      if (index <= 0)
        return null;
      if (index == Integer.MAX_VALUE)
        return LongList.EMPTY;
      assert myForest != null;
      LongList rows = myForest.getRows();
      int from = inclusive ? index : index + 1;
      return rows.subList(from, rows.size());
    }

    /**
     * Smallest root index among the rows, or Integer.MAX_VALUE when there are none, which yields
     * an empty tail.
     */
    public int getUppermostRootIndex(LongIterator rows) {
      return IntegerStreams.asStream(rows)
              .mapToInt(this::indexOf)
              .map(indexedForest()::root)
              .min()
              .orElse(Integer.MAX_VALUE);
    }

    /**
     * Smallest parent index among the rows; any top-level row has a negative parent, so the
     * minimum goes negative and the tail becomes null.
     */
    public int getUppermostParentIndex(LongIterator rows) {
      return IntegerStreams.asStream(rows)
              .mapToInt(this::indexOf)
              .map(indexedForest()::parent)
              .min()
              .orElse(Integer.MAX_VALUE);
    }

    public LongIterable getForestTailStartingAtRootPlusSuperRoot(LongIterator rows) {
      return extendWithSuperRoot(getForestTailByIndex(getUppermostRootIndex(rows), true));
    }

    public LongIterable getForestTailStartingAtRootPlusSuperRoot(LongIterable rows) {
      return extendWithSuperRoot(getForestTailByIndex(getUppermostRootIndex(rows.iterator()), true));
    }

    public LongIterable getForestTailStartingAtParentSubtree(LongList rows) {
      return getForestTailStartingAtParentSubtree(rows.iterator());
    }

    private LongIterable getForestTailStartingAtParentSubtree(LongIterator rows) {
      return getForestTailByIndex(getUppermostParentIndex(rows.iterator()), false);
    }

    /**
     * Prepends the super-root -1 to the tail; a null tail stays null so the invalidate-all meaning
     * is kept.
     */
    private LongIterable extendWithSuperRoot(LongIterable baseResult) {
      if (baseResult == null)
        return null;
      return () -> LongIterators.concat(ForestValueCache.singleton(-1L), baseResult);
    }
  }

  /**
   * Maps a forest or row change to the rows whose values may change for attributes with a given
   * dependency shape; null from any method means every value of the group is invalidated.
   */
  private static abstract class InvalidationStrategy {
    private static final InvalidationStrategy SINGLE_ROW = new SingleRowStrategy();
    private static final InvalidationStrategy AGGREGATE = new AggregateStrategy();
    private static final InvalidationStrategy PROPAGATE = new PropagateStrategy();
    private static final InvalidationStrategy SCANNING = new ScanningStrategy();
    private static final InvalidationStrategy SCANNING_AND_AGGREGATE = new ScanningAndAggregateStrategy();
    private static final InvalidationStrategy SCANNING_AND_PROPAGATE = new ScanningAndPropagateStrategy();
    private static final InvalidationStrategy WHOLE_FOREST = new WholeForestStrategy();

    /**
     * Indexed by a bitmask of dependency types: aggregate adds 1, propagate 2, scanning 4; any set
     * with both aggregate and propagate lands on slot 3 or 7, which hold WHOLE_FOREST.
     */
    private static final InvalidationStrategy[] STRATEGIES = {
            SINGLE_ROW, AGGREGATE, PROPAGATE, WHOLE_FOREST, // 0 - 3
            SCANNING, SCANNING_AND_AGGREGATE, SCANNING_AND_PROPAGATE, WHOLE_FOREST // 4 - 7
    };


    /**
     * WHOLE_FOREST wins before the mask is built; for example, SCANNING plus AGGREGATE gives 5,
     * SCANNING_AND_AGGREGATE.
     */
    public static InvalidationStrategy getStrategy(Set<ForestDependency> dependencyTypes) {
      int type = 0;
      if (dependencyTypes.contains(ForestDependency.WHOLE_FOREST))
        return WHOLE_FOREST;
      if (dependencyTypes.contains(ForestDependency.AGGREGATE))
        type++;
      if (dependencyTypes.contains(ForestDependency.PROPAGATE))
        type += 2;
      if (dependencyTypes.contains(ForestDependency.SCANNING))
        type += 4;
      return STRATEGIES[type];
    }

    /**
     * Returns the rows to invalidate for attributes of this strategy when rows are added.
     * {@code null} means that all values must be invalidated.
     */
    public abstract LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator);

    /**
     * Same contract as invalidateByAdd for the remaining change kinds and for explicit rows.
     */
    public abstract LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator);

    public abstract LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator);

    public abstract LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator);

    public abstract LongIterable invalidateRows(LongIterable rows, Invalidator invalidator);
  }

  /**
   * Values depend only on their own row, so only removed rows and explicitly given rows are
   * invalidated.
   */
  private static final class SingleRowStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      // if row has value already it will not be invalidated
      return LongIterator.EMPTY;
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return remove.getRemovedRows();
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      // if row has value already it will not be invalidated
      return LongIterator.EMPTY;
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      // if row has value already it will not be invalidated
      return LongIterator.EMPTY;
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return rows;
    }
  }

  /**
   * Values depend on descendants, so a change invalidates the parent under which it happened and
   * everything above it; adding under 0 yields just the super-root -1.
   */
  private static final class AggregateStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      return invalidator.getAncestors(add.getUnder());
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return invalidator.getRowsAndTheirAncestors(remove.getRemovedRows());
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      return invalidator.getAncestorsForMovedRowsIncludingNewPosition(move.getMovedRows(), move.getUnder());
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      return invalidator.getAncestors(reorder.getUnder());
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return invalidator.getRowsAndTheirAncestors(rows);
    }
  }

  /**
   * Values depend on ancestors, so the descendants under the changed parent are invalidated.
   */
  private static final class PropagateStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      return invalidator.getSubtreeExclusiveOfParent(add.getUnder());
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return invalidator.getParentSubtreesExclusiveOfParent(remove.getRemovedRows());
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      return invalidator.getParentSubtreesForRowsAndNewParentSubtree(move.getMovedRows(), move.getUnder());
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      return invalidator.getSubtreeExclusiveOfParent(reorder.getUnder());
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return invalidator.getRowsSubtrees(rows);
    }
  }

  /**
   * Values depend on preceding rows, so everything after the earliest affected position is
   * invalidated; an add with both after and under 0 resolves to row 0 and returns null.
   */
  private static final class ScanningStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      return invalidator.getForestTail(ForestValueCache.afterOrUnder(add.getAfter(), add.getUnder()), false);
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return invalidator.getForestTail(remove.getRemovedRows(), false);
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      // Inclusive here so the moved rows and the row at the new anchor are themselves invalidated.
      long newParent = afterOrUnder(move.getAfter(), move.getUnder());
      return invalidator.getForestTail(LongIterators.concat(singleton(newParent), move.getMovedRows()), true);
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      return invalidator.getForestTail(reorder.getUnder(), false);
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return invalidator.getForestTail(rows, true);
    }
  }

  /**
   * Tail starting at the uppermost root among the affected rows, inclusive, plus the super-root.
   */
  private static final class ScanningAndAggregateStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtRootPlusSuperRoot(singleton(add.getUnder()));
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtRootPlusSuperRoot(remove.getRemovedRows());
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtRootPlusSuperRoot(LongIterators.concat(singleton(move.getUnder()), move.getMovedRows()));
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtRootPlusSuperRoot(singleton(reorder.getUnder()));
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtRootPlusSuperRoot(rows);
    }
  }

  /**
   * Tail after the uppermost parent of the affected rows; explicit rows use the plain inclusive
   * tail instead.
   */
  private static final class ScanningAndPropagateStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtParentSubtree(singleton(add.getUnder()));
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtParentSubtree(remove.getRemovedRows());
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtParentSubtree(LongIterators.concat(singleton(move.getUnder()), move.getMovedRows()));
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      return invalidator.getForestTailStartingAtParentSubtree(singleton(reorder.getUnder()));
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return invalidator.getForestTail(rows, true);
    }
  }

  /**
   * Every change invalidates all values of attributes depending on the whole forest.
   */
  private static final class WholeForestStrategy extends InvalidationStrategy {
    @Override
    public LongIterable invalidateByAdd(ForestChange.Add add, Invalidator invalidator) {
      return null;
    }

    @Override
    public LongIterable invalidateByRemove(ForestChange.Remove remove, Invalidator invalidator) {
      return null;
    }

    @Override
    public LongIterable invalidateByMove(ForestChange.Move move, Invalidator invalidator) {
      return null;
    }

    @Override
    public LongIterable invalidateByReorder(ForestChange.Reorder reorder, Invalidator invalidator) {
      return null;
    }

    @Override
    public LongIterable invalidateRows(LongIterable rows, Invalidator invalidator) {
      return null;
    }
  }

}
