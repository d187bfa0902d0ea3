/*
 * Recalculates attribute values for structure forest rows and stores them in one forest value
 * cache per attribute. calculate handles each requested attribute in turn and picks a loading
 * procedure from the loader's type. The procedure collects the requested rows plus the rows whose
 * values feed them: children for aggregates, ancestors for propagates and the preceding row for
 * scanning. It then works through the collected rows in chunks: load dependencies, prevalidate
 * cached values, bulk preload, then calculate each remaining row. The shared BulkLoaderContext
 * carries per-row and per-attribute state, so it is cleared after each row and after each
 * attribute. Aggregates walk indices from high to low and propagates from low to high, and their
 * contributing checks rely on that order.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntMinusIterator;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.composition.LoaderType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.StructureRows;
import com.almworks.jira.structure.api.row.SuperRootRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.almworks.jira.structure.util.ExcludingLongSet;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.atlassian.jira.util.lang.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the recalculation of forest-scoped attributes.
 */
class ForestBulkCalculation {
  private static final Logger logger = LoggerFactory.getLogger(ForestBulkCalculation.class);
  /**
   * Used only to warn about failed attribute loaders; the first argument is a key built from the
   * attribute spec.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Shared with every procedure built here; it supplies caches, row mapping, the receiver and the
   * per-row preparation state that procedures set and clear.
   */
  @NotNull private final BulkLoaderContext myContext;
  @NotNull private final AttributePerformanceTracker myPerformanceTracker;
  /**
   * Non-super-root rows
   */
  @NotNull private final LongListHashIndex myForestIndex;
  /**
   * Captured once at construction; prevalidateRow refuses to revalidate a cached value whose
   * validation sequence is older than this, since the forest changed after it was validated.
   */
  private final int myForestUpdateSequence;
  /**
   * Code below passes index -1 to row(), parent() and children() to mean the super root.
   */
  @NotNull private final IndexedForest myForest;

  /**
   * All sequences and indexes are read once here, so one instance reflects the cache state at the
   * time it was built.
   */
  public ForestBulkCalculation(BulkLoaderContext context) {
    myForestUpdateSequence = context.getForestCacheAccessor().getValidationMeta().getForestUpdateSequence().getVersion();
    myForestIndex = context.getRowIndex();
    myContext = context;
    myForest = myContext.getIndexedForest();
    myPerformanceTracker = context.getPerformanceTracker();
  }

  /**
   * Attributes are processed in list order and each is calculated over all mapped rows. A
   * LoaderFailureException is logged and the loop goes on to the next attribute, so one broken
   * loader only leaves its own values missing. The receiver is told values are ready only after
   * success and after a cancellation check, and the context is cleared in every case so
   * per-attribute state does not leak into the next attribute.
   */
  public void calculate(List<AttributeLoaderInfo<?>> attributes) throws AttributeProcessException {
    for (AttributeLoaderInfo<?> attribute : attributes) {
      if (!myContext.isAttributeRequested(attribute)) {
        continue;
      }

      try {
        calculateAttribute(attribute, myContext.getMapping().getMappedRows());
        myContext.checkCancelled();
        myContext.getReceiver().valuesReady(attribute.getSpec());
      } catch (LoaderFailureException e) {
        considerateLogger.warn("FBC:" + e.getAttributeSpec(), "-- attribute loader failed, there may be missing values", e);
      } finally {
        myContext.clear();
      }
    }
  }

  /**
   * Also called recursively from loadDependencies for forest-scoped dependencies, each call
   * building a fresh procedure over the given rows.
   */
  private <T> void calculateAttribute(AttributeLoaderInfo<T> attribute, LongSizedIterable rows) throws LoaderFailureException, AttributeProcessException {
    ForestCacheLoadingProcedure<T> procedure = pickFactory(attribute.getLoader()).apply(attribute);
    procedure.calculate(rows);
  }

  /**
   * Returns a factory rather than a procedure so that the constructor, which can throw
   * AttributeProcessException, runs inside apply. A loader type not listed here ends in an
   * AssertionError.
   */
  private <T> FunctionE<AttributeLoaderInfo<T>, ForestCacheLoadingProcedure<T>, AttributeProcessException> pickFactory(AttributeLoader<T> loader) {
    switch (LoaderType.getType(loader)) {
      case AGGREGATE:
        return attributeInfo -> new AggregateLoadingProcedure<>(attributeInfo);
      case PROPAGATE:
        return attributeInfo -> new PropagateLoadingProcedure<>(attributeInfo);
      case SINGLE_ROW:
        return attributeInfo -> new SingleRowLoadingProcedure<>(attributeInfo);
      case ITEM:
        return attributeInfo -> new ItemLoadingProcedure<>(attributeInfo);
      case DERIVED:
        return attributeInfo -> new DerivedLoadingProcedure<>(attributeInfo);
      case SCANNING:
        return attributeInfo -> new ScanningLoadingProcedure<>(attributeInfo);
      default:
        throw new AssertionError("unknown type of loader: " + loader.getClass());
    }
  }

  /**
   * May return null, for example when the row has no item.
   */
  @Nullable
  private ItemIdentity getItemFromRow(long row) {
    return myContext.getItemFromRow(row);
  }

  /**
   * Each procedure uses this to expose its forest cache through the mapping as a result column.
   */
  private <T> Function<CachedValueColumn<Long, T>, ValueColumn<Long, T>> getForestCacheToResultColumnMapper() {
    return valueCache -> myContext.getMapping().createMappedResultColumn(valueCache);
  }

  /**
   * Prepares values in a forest value cache.
   *
   * <p>Prevalidation discards values which are known to be up-to-date according to structure versions in forest and item caches.
   *
   * @param <T> type of attribute values to use in forest cache
   */
  private abstract class ForestCacheLoadingProcedure<T> extends BaseLoadingProcedure<Long, T> {
    /**
     * Sentinel for callers that do not know a row's index yet; Integer.MIN_VALUE cannot clash with
     * -1 (super root) or with real indices.
     */
    protected static final int UNKNOWN_INDEX = Integer.MIN_VALUE;
    /**
     * Returned by collectRowForCalculation when a row is skipped. Being negative and different
     * from -1, it stops the ancestor walk (index >= 0) and the predecessor walk (index > 0) and is
     * never mistaken for the super root.
     */
    protected static final int NO_NEED_TO_CALCULATE = -2;

    /**
     * One-entry memo for the last chunk, keyed by the identity of the IntList object, not its
     * contents.
     */
    private Pair<IntList, Collection<ItemIdentity>> myLoadingItems;
    /**
     * One-entry memo of the row ids for the last index list asked for, keyed by list identity.
     */
    private Pair<IntList, LongOpenHashSet> myLoadingRows;

    /**
     * Becomes true once any collected row had a cached value before loading; it decides whether
     * possibly outdated values are sent to the receiver before calculation.
     */
    private boolean myValuesPresentBeforeLoading;
    /**
     * Forest and item cache sequences are read once; they are used to collect values and to
     * revalidate them with current versions.
     */
    private final int myForestCacheSequence;
    private final int myItemCacheSequence;

    /**
     * The forest value cache for this attribute is fetched from the context before the sequences
     * are read.
     */
    public ForestCacheLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo, ForestBulkCalculation.this.myContext, ForestBulkCalculation.this.myContext.getForestValueCache(attributeInfo),
        ForestBulkCalculation.this.getForestCacheToResultColumnMapper());
      myForestCacheSequence = myContext.getForestCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
      myItemCacheSequence = myContext.getItemCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
    }

    /**
     * <p>Preloads attribute values or performs bulk operations for the given rows.</p>
     * <p><strong>Note:</strong> rows may contain super root</p>
     * @param indices indices of rows, sorted in ascending order
     *
     * @throws LoaderFailureException in case loader failed
     */
    protected abstract void bulkPreload(IntList indices, UniversalPerformanceTracker.TrackerFrame tf) throws LoaderFailureException;

    /**
     * Checks rows contributing to the given row for expired values.
     * Descendants are used by aggregate loaders, ancestors - by propagate loaders.
     * If a value of contributing forest row is expired it means that current cached value cannot be prevalidated and needs to be recalculated.
     *
     * @param index index of row to verify
     * @param sequence current value of validation sequence
     * @return true if any contributing value is out on date and current row value needs recalculation
     */
    protected abstract boolean hasContributingForestValueWithLaterSequenceOrOutdated(final int index, int sequence);

    /**
     * Disables prevalidation of calculated values for an attribute.
     *
     * @return true if need to disable prevalidation of calculation for this attribute.
     */
    protected boolean isPrevalidationDisabled() {
      // Subclasses whose values cannot be checked from cached sequences override this to always
      // return true.
      return myContext.isPrevalidationDisabled(myAttributeInfo);
    }

    /**
     * Called only for rows that prevalidation did not accept, in the order set by
     * iterateOverForest; the row passed is never null.
     */
    @NotNull
    protected abstract AttributeValue<T> calculateRow(final StructureRow row, int index) throws AttributeProcessException;

    @NotNull
    protected AttributeValue<T> loadSafe(StructureRow row, Supplier<AttributeValue<T>> unsafeSupplier) throws AttributeProcessException {
      // Delegates to the three-argument loadSafe, with null as the last argument.
      return loadSafe(unsafeSupplier, row, null);
    }

    /**
     * Collects the full set of rows first, then processes them in chunks. Each chunk runs
     * dependencies, prevalidation, preload and calculation in that order: dependencies must be in
     * their caches before prevalidation compares their sequences, and preload must see only rows
     * that are still to be calculated.
     */
    public void calculate(LongSizedIterable requestedRows) throws LoaderFailureException, AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFrame tf = myPerformanceTracker.attributeLoadingRequest(myAttribute)) {
        tf.setTotal("requestedRows", requestedRows.size());
        // collect all rows that need updating (contributing)
        IntList loadingIndices = collectIndicesToLoad(tf, requestedRows);

        // Lets the receiver show stale values before a possibly long recalculation.
        notifyReceiverWithPossiblyOutdatedValues();

        // For example, 2500 indices with chunk size 1000 give ranges 0–1000, 1000–2000 and
        // 2000–2500 here; aggregates override the split to go from the end.
        for (IntList indices : splitToChunks(loadingIndices, myContext.getCalculationChunkSize())) {
          myContext.checkCancelled();
          loadDependencies(indices, tf);
          // The chunk may shrink here, so preload and calculation skip rows whose cached values
          // were just accepted.
          indices = prevalidate(indices, tf);
          bulkPreload(indices, tf);
          runCalculation(indices, tf);
        }

        // Final notification after every chunk has been written to the cache.
        notifyReceiver();
      }
    }

    /**
     * Returns the same list when prevalidation is disabled or nothing was accepted, and otherwise
     * a new list without the accepted indices. Rows are visited in the procedure's own order.
     * prevalidateRow writes revalidated values back to the cache, so a row checked later can see a
     * contributor that was just revalidated as current.
     */
    private IntList prevalidate(final IntList indices, UniversalPerformanceTracker.TrackerFrame tf) throws AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart tp = tf.measureUniquePart("prevalidate")) {
        if (isPrevalidationDisabled()) {
          return indices;
        }

        final IntArray prevalidatedIndices = new IntArray();
        iterateOverForest(indices, index -> {
          long row = myForest.row(index);
          if (prevalidateRow(index, row)) {
            prevalidatedIndices.add(index);
            // Feeds the prevalidated/collected ratio counter.
            tf.ratio("", "prevalidated", "collected", true);
          } else {
            tf.ratio("", "prevalidated", "collected", false);
          }
        });
        tp.normalizeBy("row", indices.size());
        tf.addTotal("prevalidatedRows", prevalidatedIndices.size());
        if (!prevalidatedIndices.isEmpty()) {
          return removePrevalidated(indices, prevalidatedIndices);
        }
        return indices;
      }
    }

    /**
     * Accepted indices may arrive in descending order (aggregates iterate backwards), so they are
     * sorted before the subtraction, which walks both lists in order. Example: indices [2,5,7,9]
     * and accepted [9,5] sort to [5,9] and leave [2,7], with capacity 4 - 2 = 2. The accepted
     * indices always come from the same list, so the size difference is exact.
     */
    private WritableIntList removePrevalidated(IntList indices, IntArray prevalidatedIndices) {
      assert indices.isSortedUnique() : indices;
      prevalidatedIndices.sort();
      IntMinusIterator complement = new IntMinusIterator(indices.iterator(), prevalidatedIndices.iterator());
      return IntCollections.collectIterable(indices.size() - prevalidatedIndices.size(), complement);
    }

    /**
     * Checks run from cheapest to most costly. No cached value means recalculate; a value that is
     * not outdated is accepted; a value validated before the latest forest update, a newer
     * dependency value or a newer or outdated contributing row means recalculate. Otherwise the
     * value is revalidated with the current sequences and the timeout gathered by inferTimeout,
     * and written back. The finally block clears that gathered timeout so it never carries over to
     * the next row.
     */
    private boolean prevalidateRow(int index, long row) throws AttributeProcessException {
      try {
        if (isPrevalidationDisabled()) {
          return false;
        }

        CachedValue<T> value = myValueCache.getValue(row);
        if (value == null) {
          return false;
        }

        if (!value.isOutdated()) {
          return true;
        }

        int sequence = value.getValidationSequence();
        // Example: a value validated at sequence 10 with the forest updated at 12 gives 12 > 10,
        // so the row is recalculated.
        if (myForestUpdateSequence > sequence) {
          return false;
        }

        if (hasDependencyValueWithLaterSequence(row, sequence, value.getItemsValidationSequence())) {
          return false;
        }

        if (hasContributingForestValueWithLaterSequenceOrOutdated(index, sequence)) {
          return false;
        }


        // The timeout given here was built up by inferTimeout calls on dependency and contributor
        // values during the checks above.
        CachedValue<T> revalidated = value.revalidate(myForestCacheSequence, myItemCacheSequence, myContext.getCurrentValueTimeout());
        CachedValue<T> updated = myValueCache.updateValue(row, revalidated);
        // Acceptance depends on the value the cache returns from the update, not on the
        // revalidated value passed in.
        return !updated.isOutdated();
      } finally {
        myContext.clearCurrentValueTimeout();
      }
    }

    /**
     * Stops at the first dependency whose value is newer than this row's cached value.
     */
    private boolean hasDependencyValueWithLaterSequence(long row, int sequence, int itemsSequence) throws AttributeProcessException {
      for (AttributeLoaderInfo<?> dependency : myAttributeInfo.getDependencies()) {
        if (checkDependency(dependency, row, sequence, itemsSequence)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Item-scoped dependencies are looked up by the row's item and compared with the items
     * validation sequence; forest-scoped ones are looked up by row and compared with the forest
     * validation sequence. If no dependency value is found, the method reports it as newer (with
     * assertions off), which forces a recalculation. A current dependency has its expiration
     * folded into the context timeout.
     */
    private boolean checkDependency(AttributeLoaderInfo<?> dependency, long row, int sequence, int itemsSequence)
      throws AttributeProcessException {
      AttributeSpec<?> spec = dependency.getSpec();
      boolean itemAttribute = myContext.isItemAttribute(spec);
      CachedValue<?> value;
      if (itemAttribute) {
        // The super root row is -1, and item dependencies are skipped for it.
        if (row == -1L) {
          // super root has no corresponding item id
          return false;
        }

        CachedValueColumn<ItemIdentity, ?> cache = myContext.getItemValueCache(dependency);
        value = cache.getValue(getItemFromRow(row));
      } else {
        CachedValueColumn<Long, ?> cache = myContext.getForestValueCache(dependency);
        value = cache.getValue(row);
      }

      if (value == null) {
        // this is unexpected state
        //noinspection ConstantConditions,AssertWithSideEffects
        assert false : "must not happen " + dependency.getSpec() + " " + row;
        return true;
      }

      // Example: a dependency value at sequence 15 against a row validated at 12 returns true.
      if (value.getValueSequence() > (itemAttribute ? itemsSequence : sequence)) {
        return true;
      }

      myContext.inferTimeout(value);

      return false;
    }

    /**
     * Walks ascending indices and checks for cancellation before each row, so a long pass can stop
     * between rows.
     */
    protected void iterateOverForest(IntList indices, ConsumerE<Integer, AttributeProcessException> iteratee)
      throws AttributeProcessException
    {
      assert indices.isSortedUnique() : indices;
      for (IntIterator ii : indices) {
        myContext.checkCancelled();
        iteratee.accept(ii.value());
      }
    }

    /**
     * Splits into consecutive sublists from the start; the last chunk may be shorter. Each sublist
     * is a new object, which is what resets the loading-rows and loading-items memos.
     */
    protected Iterable<IntList> splitToChunks(IntList allIndices, int chunkSize) {
      return () -> new Iterator<IntList>() {
        private int myStartIndex = 0;

        @Override
        public boolean hasNext() {
          return myStartIndex < allIndices.size();
        }

        @Override
        public IntList next() {
          int endIndex = Math.min(myStartIndex + chunkSize, allIndices.size());
          IntList indices = allIndices.subList(myStartIndex, endIndex);
          myStartIndex = endIndex;
          return indices;
        }
      };
    }

    /**
     * Dependencies are calculated for this chunk only, before prevalidation reads their cached
     * sequences. Item-scoped dependencies go through the item calculation for the chunk's items;
     * forest-scoped ones recurse into calculateAttribute over the chunk's row ids. An empty chunk
     * does nothing.
     */
    private void loadDependencies(IntList indices, UniversalPerformanceTracker.TrackerFrame tf) throws LoaderFailureException, AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart tp = tf.measureUniquePart("dependencies")) {
        if (indices.isEmpty()) {
          return;
        }

        for (AttributeLoaderInfo<?> dependency : myAttributeInfo.getDependencies()) {
          if (myContext.isItemAttribute(dependency.getSpec())) {
            Collection<ItemIdentity> items = getLoadingItems(indices);
            myContext.getItemCalculation().calculateAttribute(dependency, items);
          } else {
            calculateAttribute(dependency, getLoadingRows(indices));
          }
        }
      }
    }

    /**
     * Maps the chunk's rows to items, keeping only those isItemSupported accepts; the result is
     * reused while the same list object is passed again.
     */
    protected Collection<ItemIdentity> getLoadingItems(IntList indices) {
      Pair<IntList, Collection<ItemIdentity>> loadingItems = myLoadingItems;
      if (loadingItems == null || loadingItems.first() != indices) {
        Collection<ItemIdentity> itemIds = myContext.getRowSource()
          .mapToItems(getLoadingRows(indices), this::isItemSupported, true).values();
        myLoadingItems = loadingItems = Pair.of(indices, itemIds);
      }
      return loadingItems.second();
    }

    /**
     * Row ids for the given indices. The set can include the super root id when the super root was
     * collected, which is why row-based preload excludes -1.
     */
    protected LongOpenHashSet getLoadingRows(IntList indices) {
      Pair<IntList, LongOpenHashSet> loadingRows = myLoadingRows;
      if (loadingRows == null || loadingRows.first() != indices) {
        LongOpenHashSet rows = new LongOpenHashSet(indices.size());
        indices.forEach(ii -> rows.add(myForest.row(ii.value())));
        myLoadingRows = loadingRows = Pair.of(indices, rows);
      }
      return loadingRows.second();
    }

    /**
     * Accepts every item here; item loaders narrow this to the item types they support.
     */
    protected boolean isItemSupported(ItemIdentity itemIdentity) {
      return true;
    }

    /**
     * The requested rows are copied into a set only for hit/miss counters. The shared checked set
     * ensures each row, such as a common ancestor, is examined once across all requested rows. The
     * result is sorted because every later step asserts sorted, unique indices.
     */
    private WritableIntList collectIndicesToLoad(UniversalPerformanceTracker.TrackerFrame tf, LongSizedIterable requestedRows) throws AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart tp = tf.measurePart("collect")) {
        WritableIntList loadingIndices = new IntArray();
        LongSet requestedRowsSet = LongOpenHashSet.createFrom(requestedRows);
        LongOpenHashSet checked = new LongOpenHashSet();

        for (LongIterator ii : requestedRows) {
          collectRowAndContributingForestRowsForCalculation(requestedRowsSet, tf, UNKNOWN_INDEX, checked, ii.value(), loadingIndices);
        }

        checkNewRowsVisibility(loadingIndices);

        loadingIndices.sort();
        tp.normalizeBy("row", requestedRows.size());
        tf.setTotal("loadingRows", loadingIndices.size());
        return loadingIndices;
      }
    }

    /**
     * Hook that runs on all collected indices before sorting; it does nothing by default.
     */
    protected void checkNewRowsVisibility(WritableIntList loadingIndices) {
    }

    /**
     * Sends values only if something was cached before loading and the context asked for outdated
     * values.
     */
    private void notifyReceiverWithPossiblyOutdatedValues() {
      if (myValuesPresentBeforeLoading && myContext.isReceiveOutdatedValues()) {
        notifyReceiver();
      }
    }

    /**
     * Each row is checked by prevalidateRow again before calculation. A row that needs work gets
     * its loader info prepared and a row object created; if the row cannot be created, its value
     * is an error. The new value is wrapped with the current dependency set (myDependsOnNow), its
     * trail is recorded, and it is written to the cache. The context is then cleared so the next
     * row starts clean.
     */
    private void runCalculation(final IntList indices, UniversalPerformanceTracker.TrackerFrame tf) throws AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFramePart tp = tf.measureUniquePart("calculate")) {
        iterateOverForest(indices, index -> {
          long rowId = myForest.row(index);
          // we may reach rows which were already prevalidated even though they are potentially expired
          if (!prevalidateRow(index, rowId)) {
            myContext.prepareLoaderInfo(myAttributeInfo);

            tf.addTotal("calculatedRows", 1);
            StructureRow row = myContext.createRow(rowId, myAttributeInfo);
            AttributeValue<T> value;
            if (row != null) {
              value = calculateRow(row, index);
            } else {
              value = AttributeValue.error();
            }
            if (logger.isDebugEnabled()) {
              ItemIdentity itemId = row == null ? null : row.getItemId();
              logger.debug("# attr: {}, row: {}, item: {}, value: {}", myAttribute, rowId, itemId == null ? null : itemId.toSimplifiedString(), value);
            }

            // The cache value is built from context state gathered while calculating, so it must
            // be created before the clear below.
            CachedValue<T> cv = myContext.createForestCacheValue(value, myDependsOnNow);
            myValueCache.recordTrail(rowId, myContext.getCurrentValueTrail());
            myValueCache.updateValue(rowId, cv);
            myContext.clear();
          } else {
            tf.addTotal("prevalidatedRows", 1);
          }
        });
        tp.normalizeBy("row", indices.size());
      }
    }

    /**
     * Adds given index and row to list of indices to load.
     *
     * @param requestedRowsSet rows specifically requested to collect by {@link ForestCacheLoadingProcedure#calculate(LongSizedIterable)} method
     * @param tf performance frame to record counters data to
     * @param index row index in forest index. If unknown pass {@link ForestCacheLoadingProcedure#UNKNOWN_INDEX}
     * @param row row id
     * @param checked set of row id that were already checked for contribution this invocation
     * @param loadingIndices list of indices of rows to load. Newly collected index will be added to this list
     *
     * @throws AttributeProcessException in case of serious problem that stop everything
     */
    protected void collectRowAndContributingForestRowsForCalculation(LongSet requestedRowsSet,
      final UniversalPerformanceTracker.TrackerFrame tf,
      int index, final WritableLongSet checked, long row, final WritableIntList loadingIndices) throws AttributeProcessException
    {
      collectRowForCalculation(requestedRowsSet, tf, row, index, checked, loadingIndices);
    }

    /**
     * Returns the index added to loadingIndices, or NO_NEED_TO_CALCULATE when the row was already
     * checked, is not in the forest index, or has a cached value that is not outdated. The super
     * root is always index -1. Callers that follow contributing rows rely on this return value to
     * stop walking.
     */
    protected final int collectRowForCalculation(LongSet requestedRowsSet,
      UniversalPerformanceTracker.TrackerFrame tf, long row, int index, final WritableLongSet checked,
      final WritableIntList loadingIndices) throws AttributeProcessException
    {
      myContext.checkCancelled();
      // include reports false for a row already in the set, which gives each row one visit per
      // collection.
      if (!checked.include(row)) {
        return NO_NEED_TO_CALCULATE;
      }

      if (row != -1L) {
        if (index == UNKNOWN_INDEX) {
          // A negative index means the row is not in the forest index, so it is skipped.
          index = myForestIndex.indexOf(row);
        } else {
          assert index == myForestIndex.indexOf(row) : index + " " + row;
        }

        if (index < 0) {
          return NO_NEED_TO_CALCULATE;
        }

      } else {
        assert index == -1 || index == UNKNOWN_INDEX : index + " " + row;
        index = -1;
      }

      int generation = myContext.getGeneration();
      // Takes the cached value with the current forest sequence and generation before loading; the
      // result is used without a null check.
      CachedValue<T> value = myValueCache.collectValueBeforeLoading(row, myForestCacheSequence, generation);

      // Kept true once set, across all rows of this collection.
      myValuesPresentBeforeLoading = myValuesPresentBeforeLoading || isValuePresent(value);

      if (!value.isOutdated()) {
        if (requestedRowsSet.contains(row)) {
          tf.ratio("requestedCache", "Hit", "Miss", true);
        }
        return NO_NEED_TO_CALCULATE;
      }

      if (requestedRowsSet.contains(row)) {
        tf.ratio("requestedCache", "Hit", "Miss", false);
      }

      // Added in visit order; collectIndicesToLoad sorts afterwards.
      loadingIndices.add(index);
      return index;
    }

    /**
     * Example: with sequence 12, a null value, an outdated value, or a value sequence of 13 each
     * count as contributing a change.
     */
    protected boolean isValueWithLaterSequenceOrOutdated(@Nullable CachedValue<T> value, int sequence) {
      return value == null || value.isOutdated() || value.getValueSequence() > sequence;
    }
  }

  /**
   * Preloads through RowAttributeLoader for each chunk's rows with the super root id excluded.
   * Runtime and linkage errors from the loader go to preloadFailure instead of propagating
   * directly, and the context is cleared afterwards.
   */
  private abstract class RowBasedLoadingProcedure<T> extends ForestCacheLoadingProcedure<T> {
    public RowBasedLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo);
    }

    @Override
    protected void bulkPreload(IntList indices, UniversalPerformanceTracker.TrackerFrame tf) throws LoaderFailureException {
      try (UniversalPerformanceTracker.TrackerFramePart ignored = tf.measureUniquePart("preload")) {
        myContext.prepareLoaderInfo(myAttributeInfo);
        try {
          LongSet withoutSuperRoot = new ExcludingLongSet(getLoadingRows(indices), -1L);
          ((RowAttributeLoader)myAttributeInfo.getLoader()).preload(withoutSuperRoot, myContext.getItemForest(), myContext);
        } catch (RuntimeException | LinkageError e) {
          myContext.preloadFailure(myAttributeInfo, e);
        } finally {
          myContext.clear();
        }
      }
    }
  }

  /**
   * For sensitive attributes, checks the visibility of all collected rows at once before
   * calculation starts.
   */
  private abstract class MultiRowLoadingProcedure<T> extends RowBasedLoadingProcedure<T> {
    MultiRowLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo);
    }

    @Override
    protected void checkNewRowsVisibility(WritableIntList loadingIndices) {
      if (myAttributeInfo.isSensitive()) {
        myContext.checkNewRowsVisibility(getLoadingRows(loadingIndices));
      }
    }
  }

  /**
   * This procedure loads values from bottom up.
   *
   * <p>When writing loaders keep in mind that aggregate loaders should not assume that they will receive values for
   * nested rows if those nested rows are not requested (e.g. for leafs).
   */
  @SuppressWarnings("ConstantConditions")
  private final class AggregateLoadingProcedure<T> extends MultiRowLoadingProcedure<T> {

    public AggregateLoadingProcedure(AttributeLoaderInfo<T> attribute) throws AttributeProcessException {
      super(attribute);
    }

    @Override
    protected boolean hasContributingForestValueWithLaterSequenceOrOutdated(int index, int sequence) {
      for (IntIterator ii = myForest.children(index); ii.hasNext(); ) {
        int idx = ii.nextValue();
        CachedValue<T> value = myValueCache.getValue(myForest.row(idx));
        myContext.inferTimeout(value);
        if (isValueWithLaterSequenceOrOutdated(value, sequence)) {
          return true;
        }
      }
      return false;
    }

    @Override
    @NotNull
    protected AttributeValue<T> calculateRow(StructureRow row, int index) throws AttributeProcessException {
      myContext.prepareRow(myAttributeInfo, row, index);
      LongList children = myContext.getChildrenRowIds();
      List<AttributeValue<T>> childrenValues = new ArrayList<>(children.size());
      for (LongIterator ii : children) {
        CachedValue<T> value = myValueCache.getValue(ii.value());
        myContext.inferTimeout(value);
        childrenValues.add(AttributeImplUtil.safeAttributeValue(value));
      }
      return loadSafe(row, () -> ((AggregateAttributeLoader<T>) myAttributeInfo.getLoader()).loadValue(childrenValues, myContext));
    }

    @Override
    protected void collectRowAndContributingForestRowsForCalculation(LongSet requestedRowsSet,
      final UniversalPerformanceTracker.TrackerFrame tf,
      int index, final WritableLongSet checked, long row, final WritableIntList loadingIndices) throws AttributeProcessException
    {
      index = collectRowForCalculation(requestedRowsSet, tf, row, index, checked, loadingIndices);
      if (index != NO_NEED_TO_CALCULATE) {
        assert index >= -1 : index + " " + row;
        for (IntIterator ii = myForest.children(index); ii.hasNext(); ) {
          int childIndex = ii.nextValue();
          collectRowAndContributingForestRowsForCalculation(requestedRowsSet, tf, childIndex, checked, myForest.row(childIndex), loadingIndices);
        }
      }
    }

    /**
     * <p>This implementation iterates indices in reverse order so that calculation goes bottom-up.<p/>
     * <p>This reversed order of iterating forest is necessary for bulk prevalidation algorithm to work properly.</p>
     */
    @Override
    protected void iterateOverForest(IntList indices, ConsumerE<Integer, AttributeProcessException> iteratee)
      throws AttributeProcessException
    {
      assert indices.isSortedUnique() : indices;
      // Going from the highest index down visits each row's children before the row itself, given
      // that children follow their parent in forest order.
      for (int i = indices.size() - 1; i >= 0; i--) {
        myContext.checkCancelled();
        iteratee.accept(indices.get(i));
      }
    }

    @Override
    protected Iterable<IntList> splitToChunks(IntList allIndices, int chunkSize) {
      return () -> new Iterator<IntList>() {
        private int myEndIndex = allIndices.size();

        @Override
        public boolean hasNext() {
          return myEndIndex > 0;
        }

        @Override
        public IntList next() {
          int startIndex = Math.max(myEndIndex - chunkSize, 0);
          IntList indices = allIndices.subList(startIndex, myEndIndex);
          myEndIndex = startIndex;
          return indices;
        }
      };
    }
  }

  private final class PropagateLoadingProcedure<T> extends MultiRowLoadingProcedure<T> {
    /**
     * Taken from the loader once. When false, the super root is never collected and top-level rows
     * get an undefined parent value.
     */
    private final boolean myLoadingSuperRoot;
    /**
     * One frame per depth, for the row currently being calculated at that depth, holding its
     * parent and the function the loader returned for that parent's children.
     */
    private List<CalculationFrame> myCalculationFrames = new ArrayList<>();
    /**
     * Depth of the previous row; moving to a shallower depth discards the frames below.
     */
    private int myLastCalculationLevel = -1;

    public PropagateLoadingProcedure(AttributeLoaderInfo<T> attribute) throws AttributeProcessException {
      super(attribute);
      myLoadingSuperRoot = ((PropagateAttributeLoader<T>)myAttributeInfo.getLoader()).isLoadingSuperRoot();
    }

    @Override
    protected boolean hasContributingForestValueWithLaterSequenceOrOutdated(int index, int sequence) {
      assert index >= 0 || index == -1 : index;
      if (index == -1) {
        return false;
      }

      int parentIndex = myForest.parent(index);
      assert parentIndex >= 0 || parentIndex == -1 : parentIndex + " " + index;
      if (parentIndex == -1 && !myLoadingSuperRoot) {
        return false;
      }

      CachedValue<T> value = myValueCache.getValue(myForest.row(parentIndex));
      if (isValueWithLaterSequenceOrOutdated(value, sequence)) {
        return true;
      }

      myContext.inferTimeout(value);
      return false;
    }

    @Override
    protected void collectRowAndContributingForestRowsForCalculation(LongSet requestedRowsSet,
      final UniversalPerformanceTracker.TrackerFrame tf,
      int index, final WritableLongSet checked, long row, final WritableIntList loadingIndices) throws AttributeProcessException
    {
      // Walks up ancestors while each one is collected. It stops at a current or already checked
      // ancestor (NO_NEED_TO_CALCULATE), at the super root when it is not loaded, or after
      // collecting the super root (-1). Example: a row and its parent outdated and the grandparent
      // current collects the row and the parent.
      index = collectRowForCalculation(requestedRowsSet, tf, row, index, checked, loadingIndices);
      while (index >= 0) {
        index = myForest.parent(index);
        assert index >= 0 || index == -1 : index + " " + row;
        if (index == -1 && !myLoadingSuperRoot) {
          break;
        }
        index = collectRowForCalculation(requestedRowsSet, tf, myForest.row(index), index, checked, loadingIndices);
      }
    }

    @Override
    @NotNull
    protected AttributeValue<T> calculateRow(StructureRow row, int index) throws AttributeProcessException {
      if (index == -1) {
        assert StructureRows.isSuperRoot(row) : row;
        return calculateSuperRootRow();
      }

      assert !StructureRows.isSuperRoot(row) : row;
      CalculationFrame frame = getCalculationFrame(row, index);
      if (frame == null) {
        return AttributeValue.error();
      }
      if (frame.currentValueFunction == null) {
        return AttributeValue.undefined();
      } else {
        int childIndex = frame.nextChildrenIndex(row);
        myContext.preparePropagateRow(myAttributeInfo, frame.currentParentRow, frame.currentParentExpiration, row, index, childIndex);
        return loadSafe(row, () -> frame.currentValueFunction.apply(row, myContext));
      }
    }

    /**
     * Calls loadChildren with an undefined parent value and applies the returned function to the
     * super root row itself.
     */
    private AttributeValue<T> calculateSuperRootRow() {
      if (!myLoadingSuperRoot) {
        return AttributeValue.undefined();
      } else {
        myContext.preparePropagateParent(myAttributeInfo, null);
        PropagateAttributeLoader<T> propagate = (PropagateAttributeLoader<T>) myAttributeInfo.getLoader();
        BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> f = propagate.loadChildren(AttributeValue.undefined(), myContext);
        if (f == null) {
          return AttributeValue.undefined();
        }
        myContext.preparePropagateRow(myAttributeInfo, null, 0, SuperRootRow.SUPER_ROOT_ROW, -1, 0);
        return f.apply(SuperRootRow.SUPER_ROOT_ROW, myContext);
      }
    }

    @Nullable
    private CalculationFrame getCalculationFrame(StructureRow row, int index) {
      assert index >= 0 : index;
      int level = myForest.depth(index);
      while (level >= myCalculationFrames.size()) {
        myCalculationFrames.add(null);
      }

      int parentIndex = myForest.parent(index);
      CalculationFrame frame = myCalculationFrames.get(level);
      if (frame == null || frame.currentParentIndex != parentIndex) {
        frame = createNewFrame(row, parentIndex);
        if (frame == null) {
          return null;
        }
        myCalculationFrames.set(level, frame);
      }

      if (level < myLastCalculationLevel) {
        for (int i = level + 1; i < myCalculationFrames.size(); i++) {
          myCalculationFrames.set(i, null);
        }
      }

      myLastCalculationLevel = level;
      return frame;
    }

    @Nullable
    private CalculationFrame createNewFrame(StructureRow row, int parentIndex) {
      assert parentIndex >= 0 || parentIndex == -1 : parentIndex;
      // parentIndex -1 resolves to the super root row here.
      long parentRowId = myForest.row(parentIndex);
      StructureRow parentRow = myContext.createRow(parentRowId, myAttributeInfo);
      AttributeValue<T> parentValue;
      long parentExpiration;
      if (parentIndex < 0 && !myLoadingSuperRoot) {
        parentValue = AttributeValue.undefined();
        parentExpiration = 0;
      } else {
        CachedValue<T> cacheValue = myValueCache.getValue(parentRowId);
        parentValue = AttributeImplUtil.safeAttributeValue(cacheValue);
        parentExpiration = cacheValue == null ? 0 : cacheValue.getExpirationNanos();
      }
      myContext.preparePropagateParent(myAttributeInfo, parentRow);
      IntIterator currentChildren = myForest.children(parentIndex);
      BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> currentValueFunction;
      try {
        currentValueFunction = ((PropagateAttributeLoader<T>) myAttributeInfo.getLoader()).loadChildren(parentValue, myContext);
      } catch (RuntimeException | LinkageError e) {
        handleBrokenAttribute(e, row, null);
        return null;
      }
      return new CalculationFrame(parentIndex, parentRow, parentExpiration, currentValueFunction, currentChildren);
    }

    /**
     * The child iterator only moves forward, so sibling rows must be requested in forest order.
     */
    private class CalculationFrame {
      final int currentParentIndex;
      final StructureRow currentParentRow;
      final long currentParentExpiration;
      @Nullable
      final BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> currentValueFunction;
      private final IntIterator myCurrentChildren;
      private int myLastChildIndex = -1;

      CalculationFrame(int currentParentIndex, StructureRow currentParentRow, long currentParentExpiration,
        @Nullable BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> currentValueFunction,
        IntIterator currentChildren)
      {
        this.currentParentIndex = currentParentIndex;
        this.currentParentRow = currentParentRow;
        this.currentParentExpiration = currentParentExpiration;
        this.currentValueFunction = currentValueFunction;
        myCurrentChildren = currentChildren;
      }

      /**
       * Advances the shared iterator to the row and returns its zero-based position among all the
       * parent's children, counting those not being calculated. Example: with children x, y, z,
       * calculating x then z gives 0 then 2. A row not found, or asked for out of order, throws.
       */
      int nextChildrenIndex(StructureRow row) {
        long rowId = row.getRowId();
        while (myCurrentChildren.hasNext()) {
          int idx = myCurrentChildren.nextValue();
          myLastChildIndex++;
          if (rowId == myForest.row(idx))
            return myLastChildIndex;
        }
        throw new IllegalStateException("row not found " + rowId + " under " + currentParentIndex);
      }
    }
  }

  /**
   * Iterates over prefix of sequence backwards treating each item as scanning-like attribute value
   * and re-using preceding item calculation.
   */
  private final class ScanningLoadingProcedure<T> extends MultiRowLoadingProcedure<T> {
    public ScanningLoadingProcedure(AttributeLoaderInfo<T> attributeInfo) throws AttributeProcessException {
      super(attributeInfo);
    }

    @Override
    protected boolean hasContributingForestValueWithLaterSequenceOrOutdated(int index, int sequence) {
      if (index > 0) {
        CachedValue<T> value = myValueCache.getValue(myForest.row(index - 1));
        if (isValueWithLaterSequenceOrOutdated(value, sequence)) {
          return true;
        }
        myContext.inferTimeout(value);
      }
      return false;
    }

    @Override
    protected void collectRowAndContributingForestRowsForCalculation(LongSet requestedRowsSet,
      final UniversalPerformanceTracker.TrackerFrame tf,
      int index, final WritableLongSet checked, long row, final WritableIntList loadingIndices) throws AttributeProcessException
    {
      // Walks backwards until a current or already checked row, or index 0. Example: asking for
      // index 5 with rows 5 and 4 outdated and row 3 current collects 5 and 4.
      index = collectRowForCalculation(requestedRowsSet, tf, row, index, checked, loadingIndices);
      while (index > 0) {
        index--;
        index = collectRowForCalculation(requestedRowsSet, tf, myForest.row(index), index, checked, loadingIndices);
      }
    }

    @Override
    @NotNull
    protected AttributeValue<T> calculateRow(StructureRow row, int index) throws AttributeProcessException {
      // super root semantics
      if (row.getSemantics() == 1L) {
        return AttributeValue.undefined();
      }

      myContext.prepareRow(myAttributeInfo, row, index);
      // Ascending iteration guarantees the previous row's value is already in the cache; index 0
      // starts from null.
      CachedValue<T> precedingValue = index > 0 ? myValueCache.getValue(myForest.row(index - 1)) : null;
      myContext.inferTimeout(precedingValue);
      AttributeValue<T> attributeValue = AttributeImplUtil.safeAttributeValue(precedingValue);
      return loadSafe(row, () -> ((ScanningAttributeLoader<T>) myAttributeInfo.getLoader()).loadValue(attributeValue, myContext));
    }
  }

  /**
   * Values depend on the row alone, so there are no contributing rows and prevalidation is always
   * off: every collected outdated row is recalculated.
   */
  private final class SingleRowLoadingProcedure<T> extends RowBasedLoadingProcedure<T> {
    public SingleRowLoadingProcedure(AttributeLoaderInfo<T> attribute) throws AttributeProcessException {
      super(attribute);
    }

    @Override
    protected boolean hasContributingForestValueWithLaterSequenceOrOutdated(int index, int sequence) {
      return false;
    }

    @Override
    protected boolean isPrevalidationDisabled() {
      return true;
    }

    @Override
    @NotNull
    protected AttributeValue<T> calculateRow(StructureRow row, int index) throws AttributeProcessException {
      myContext.prepareRow(myAttributeInfo, row, index);
      return loadSafe(row, () -> ((SingleRowAttributeLoader<T>)myAttributeInfo.getLoader()).loadValue(row, myContext));
    }
  }

  /**
   * Values depend on the row's item. Preload and calculation both filter items through the
   * loader's isItemTypeSupported, and prevalidation is always off.
   */
  private final class ItemLoadingProcedure<T> extends ForestCacheLoadingProcedure<T> {
    public ItemLoadingProcedure(AttributeLoaderInfo<T> attribute) throws AttributeProcessException {
      super(attribute);
    }

    @Override
    protected boolean isItemSupported(ItemIdentity itemIdentity) {
      return ((ItemAttributeLoader<T>)myAttributeInfo.getLoader()).isItemTypeSupported(itemIdentity.getItemType());
    }

    @Override
    protected void bulkPreload(IntList indices, UniversalPerformanceTracker.TrackerFrame tf) throws LoaderFailureException {
      try (UniversalPerformanceTracker.TrackerFramePart ignored = tf.measureUniquePart("preload")) {
        ItemAttributeLoader<T> loader = (ItemAttributeLoader<T>)myAttributeInfo.getLoader();
        Collection<ItemIdentity> itemIdentities = getLoadingItems(indices);
        // The context preloads the items before the loader's own preload runs.
        myContext.bulkPreloadItems(itemIdentities);
        try {
          loader.preload(itemIdentities, myContext);
        } catch (RuntimeException | LinkageError e) {
          myContext.preloadFailure(myAttributeInfo, e);
        }
      }
    }

    @Override
    @NotNull
    protected AttributeValue<T> calculateRow(StructureRow row, int index) throws AttributeProcessException {
      // super root has no item
      if (row.getRowId() == -1L) {
        return AttributeValue.undefined();
      }

      ItemIdentity itemId = row.getItemId();
      myContext.prepareItemForForestCalculation(myAttributeInfo, row, index);
      ItemAttributeLoader<T> loader = (ItemAttributeLoader<T>)myAttributeInfo.getLoader();
      if (isItemSupported(itemId)) {
        return loadSafe(row, () -> loader.loadValue(itemId, myContext));
      } else {
        return AttributeValue.undefined();
      }
    }

    @Override
    protected boolean hasContributingForestValueWithLaterSequenceOrOutdated(int index, int sequence) {
      return false;
    }

    @Override
    protected boolean isPrevalidationDisabled() {
      return true;
    }
  }

  /**
   * Has no preload. Values come only from the context after prepareRow, relying on dependencies
   * computed earlier in loadDependencies. Prevalidation stays on, checking dependencies only.
   */
  private final class DerivedLoadingProcedure<T> extends ForestCacheLoadingProcedure<T> {
    public DerivedLoadingProcedure(AttributeLoaderInfo<T> attribute) throws AttributeProcessException {
      super(attribute);
    }

    @Override
    protected void bulkPreload(IntList indices, UniversalPerformanceTracker.TrackerFrame tf) {
    }

    @Override
    protected boolean hasContributingForestValueWithLaterSequenceOrOutdated(int index, int sequence) {
      return false;
    }

    @Override
    @NotNull
    protected AttributeValue<T> calculateRow(StructureRow row, int index) throws AttributeProcessException {
      myContext.prepareRow(myAttributeInfo, row, index);
      return loadSafe(row, () -> ((DerivedAttributeLoader<T>) myAttributeInfo.getLoader()).loadValue(myContext));
    }
  }
}
