package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongFindingIterator;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.SimpleRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.util.Util.withLock;
import static com.almworks.structure.commons.platform.CommonCacheSettings.fastExpiring;

/**
 * Keeps transient rows in memory. Rows are linked into chains through previous pks:
 * by item, by creator, and by item within a creator.
 */
public class FastTransientRowManager extends LifecycleAwareComponent implements TransientRowManager, RowCounter {
  private static final Logger logger = LoggerFactory.getLogger(TransientRowManager.class);

  /**
   * This marks the end of a chain and an absent index entry. Every real pk is positive.
   */
  private static final int EOL = -1;
  /**
   * This is the sentinel for a missing row. Its pk of 0 makes isEmpty true, and its chain fields
   * of -1 end any walk that reaches it.
   */
  private static final RowSpecExt EMPTY = new RowSpecExt(0, -1, -1, -1, 0, 0, 0, 0);

  private final ItemIdentityMapper myItemMapper;
  private final ItemResolver myItemResolver;
  private final StructureStatisticsManager myStatisticManager;
  private final ReadWriteLock myLock = new ReentrantReadWriteLock();

  private int myNextPk = 1;
  private final IntObjectOpenHashMap<RowSpecExt> myRows = new IntObjectOpenHashMap<>();

  private final IntIntHashMap myItemIndex = new IntIntHashMap();
  private final IntIntHashMap myCreatorIndex = new IntIntHashMap();

  // Time-bound cache for creator's index:
  //  key: creator id
  //  value: (item idx -> latest pk) index
  // Entries are rebuilt from the creator chain when loaded.
  private final Cache<Integer, IntIntHashMap> myItemCreatorIndices;

  // Counts every get from myItemCreatorIndices cache.
  private final AtomicLong myCacheGetCount = new AtomicLong(0);
  // Counts loads (misses) of myItemCreatorIndices cache.
  private final AtomicLong myCacheMissCount = new AtomicLong(0);

  public FastTransientRowManager(
    ItemIdentityMapper itemMapper, ItemResolver itemResolver, SyncToolsFactory sync, StructureStatisticsManager sm)
  {
    myItemResolver = itemResolver;
    myItemMapper = itemMapper;
    myStatisticManager = sm;

    myItemCreatorIndices = sync.getLocalCache("FastTransientRowManager.itemCreatorIndices", LocalCacheSettings
      .fromCommon(fastExpiring("structure.ftrm.cache.timeout"))
      .concurrencyLevel(SyncToolsFactory.getCacheConcurrencyLevel("structure.ftrm.cache.concurrency")),
      this::reindex);
  }

  @Override
  public void startComponent() {
    myStatisticManager.addStatisticSource(new RowStatisticSource("transientTotalRowCount", this));
    myStatisticManager.addStatisticSource(() -> {
      final long total = myCacheGetCount.get();
      // The ratio is skipped until the first get, so nothing is divided by zero.
      return total == 0
        ? Collections.emptyMap()
        : ImmutableMap.of("transientRowsItemCreatorCacheMissToTotal", ((double) myCacheMissCount.get()) / total);
    });
  }

  // Gets a single row.
  // Throws MissingRowException if the id is not transient, the row is not found,
  // or its item cannot be unmapped.
  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    if(!IdPartitioning.isTransientId(rowId)) {
      throw new MissingRowException(rowId);
    }
    final int rowPk = IdPartitioning.fromIdToTransient(rowId);
    RowSpecExt spec = withLock(myLock.readLock(), () -> getRow0(rowPk));
    if(spec.isEmpty()) {
      throw new MissingRowException(rowId);
    }
    return toRow(rowId, spec, access, null);
  }

  /*
   * Bulk mode version of getRow, reading all rows under a single read lock.
   * If a row cannot be found, its id is added to `missingCollector` when it is provided;
   * otherwise MissingRowException is thrown.
   */
  @Override
  public void scanRows(LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
    LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee)
  {
    withLock(myLock.readLock(), () -> {
      for(LongIterator ii : rows) {
        final long rowId = ii.value();
        if(!IdPartitioning.isTransientId(rowId)) {
          // A non-transient id is a caller error here, whereas getRow reports it as a missing row.
          throw new IllegalArgumentException(rowId + " is not a transient row id");
        }
        final int rowPk = IdPartitioning.fromIdToTransient(rowId);
        RowSpecExt spec = getRow0(rowPk);
        if(spec.isEmpty()) {
          if(missingCollector == null) {
            // With no collector, the first missing row aborts the whole scan under the read lock.
            throw new MissingRowException(rowId);
          }
          missingCollector.add(rowId);
          continue;
        }
        StructureRow row = toRow(rowId, spec, access, missingCollector);
        // A null row here means toRow already added the id to missingCollector.
        if(row != null) {
          if(!iteratee.test(row)) {
            // A false result from the iteratee stops the scan. Rows after it are neither checked
            // nor collected.
            break;
          }
        }
      }
    });
  }

  @NotNull
  private RowSpecExt getRow0(int rowPk) {
    RowSpecExt spec = myRows.get(rowPk);
    return spec != null ? spec : EMPTY;
  }

  // Assumes that spec refers to an existing row, throws if cannot resolve row when no collector.
  @Nullable
  @Contract("_, _, _, null -> !null")
  private TransientRow toRow(
    long rowId, RowSpecExt spec, ItemAccessMode access, @Nullable LongCollector missingCollector)
  {
    final ItemIdentity item = myItemMapper.unmap(spec.itemIdx);
    if(item == null) {
      final String message = "cannot unmap item identity from idx " + spec.itemIdx + ", row " + rowId + " cannot be used";
      if(missingCollector != null) {
        missingCollector.add(rowId);
        logger.warn(message);
        return null;
      }
      throw new MissingRowException(rowId, message);
    }
    return new TransientRow(
      SimpleRow.create(rowId, item, unpack(spec.semantics), myItemResolver, access),
      unpack(spec.creatorId), unpack(spec.originalId));
  }

  // Creator id, original id and semantics are packed into ints.
  // The new row becomes the head of its item, creator and item+creator chains.
  @Override
  public long createRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId) {
    // Packing happens outside the lock, so a creator id that cannot be packed fails before a pk is
    // used up.
    final int packedCreatorId = pack(creatorId);

    // Item mapping also runs outside the lock, which keeps calls into myItemMapper out of the
    // write-locked section.
    final int itemIdx = itemIndex(itemId);

    return IdPartitioning.toIdFromTransient(
      withLock(myLock.writeLock(), () -> {
        // Pks start at 1 and only grow, unless clear(true) resets them. A pk of 0 is kept for
        // EMPTY.
        final int pk = myNextPk++;

        // Get indices,
        // use these for the latest pk for the target item under the current creator.
        final IntIntHashMap itemCreatorIndex;
        try {
          // The cached index is updated in place under the write lock, so it stays in step with
          // myRows. After expiry, it is rebuilt from myCreatorIndex.
          itemCreatorIndex = myItemCreatorIndices.get(packedCreatorId);
          myCacheGetCount.incrementAndGet();
        } catch(Cache.LoadException e) {
          throw new StructureRuntimeException("Unexpected error", e);
        }
        // Creating a row only ever prepends to each chain, so every chain runs from newest to
        // oldest and ends at EOL (-1). An old head becomes the new row's previous pk; nothing is
        // relinked or removed.
        int itemCreatorPrevPk = getAndSet(itemCreatorIndex, itemIdx, pk);

        // use these for the latest pk for the target item under ANY creator.
        int itemPrevPk = getAndSet(myItemIndex, itemIdx, pk);

        // use for the latest pk for a target creator.
        int creatorPrevPk = getAndSet(myCreatorIndex, packedCreatorId, pk);

        RowSpecExt spec = new RowSpecExt(pk, itemPrevPk, itemCreatorPrevPk, creatorPrevPk, itemIdx, packedCreatorId,
          pack(originalId), pack(semantics));
        myRows.put(pk, spec);

        return pk;

      })
    );
  }

  /**
   * Returns the previous value for key, or EOL when the key was absent, and stores newValue either
   * way. The lset call reuses the slot found by containsKey.
   */
  private static int getAndSet(IntIntOpenHashMap map, int key, int newValue) {
    if(map.containsKey(key)) {
      return map.lset(newValue);
    }
    else {
      map.put(key, newValue);
      return EOL;
    }
  }

  /**
   * Passes the ids of the rows for the item to the consumer, latest first, until the consumer returns false.
   * @param itemId the item identity
   * @param consumer the seeker for rows
   * @return false if the consumer stopped the iteration, true otherwise. For <code>null</code> item id, returns true.
   */
  @Override
  public boolean findRows(ItemIdentity itemId, LongPredicate consumer) {
    if(itemId == null)
      return true;
    final int itemIdx = itemIndex(itemId);
    return withLock(myLock.readLock(), () -> {
      int headPk = find(myItemIndex, itemIdx);
      // An absent head gives EOL, so no chain is walked.
      if(headPk > 0) {
        for(LongIterator it : iterateRows(headPk, spec -> spec.itemPrevPk)) {
          if(!consumer.test(it.value()))
            return false;
        }
      }
      return true;
    });
  }

  @Override
  public boolean findRows(ItemIdentity itemId, long creatorId, LongPredicate consumer) {
    if(itemId == null)
      return true;
    final int itemIdx = itemIndex(itemId);
    return withLock(myLock.readLock(), () -> {

      final IntIntHashMap index;
      try {
        index = myItemCreatorIndices.get(pack(creatorId));
        myCacheGetCount.incrementAndGet();
      } catch(Cache.LoadException e) {
        logger.warn("error loading rows for item " + itemId, e.getCause());
        // If the index fails to load, this reads as "no rows found" and iteration goes on, unlike
        // createRow, which throws.
        return true;
      }

      int headPk = find(index, itemIdx);
      if(headPk > 0) {
        for(LongIterator it : iterateRows(headPk, spec -> spec.itemCreatorPrevPk)) {
          if(!consumer.test(it.value()))
            return false;
        }
      }
      return true;
    });
  }

  private int itemIndex(ItemIdentity itemId) {
    return myItemMapper.map(itemId);
  }

  // Lock must be held before calling.
  private int find(IntIntHashMap index, int key) {
    return index.containsKey(key) ? index.lget(key) : EOL;
  }

  // Lock must be held before calling.
  private LongIterator iterateRows(int headPk, Next next) {
    return toRowIds(new SpecIterator(headPk, next));
  }

  private static LongIterator toRowIds(SpecIterator specs) {
    return new LongFindingIterator() {
      @Override
      protected boolean findNext() throws ConcurrentModificationException {
        if(specs.hasNext()) {
          myNext = IdPartitioning.toIdFromTransient(specs.next().pk);
          return true;
        }
        return false;
      }
    };
  }

  @Override
  public int getTotalRowCount() {
    return withLock(myLock.readLock(), myRows::size);
  }

  // Converts a 64-bit value into a 32-bit one.
  private static int pack(long value) {
    return CommonUtil.toInt(value);
  }

  // Packed values are expected to be non-negative.
  private static long unpack(int value) {
    // Packed values read back as the same non-negative long. Negative values are only caught when
    // assertions are enabled.
    assert value >= 0;
    return value;
  }

  // Cache loader: builds the (item idx -> latest pk) index for a creator under the read lock.
  @NotNull
  private IntIntHashMap reindex(int creatorId) {
    // This loader runs inside the cache get in createRow, which already holds the write lock. The
    // nested read lock succeeds there only because ReentrantReadWriteLock lets a writer also take
    // the read lock.
    return withLock(myLock.readLock(), () -> {
      final IntIntHashMap itemIndex = new IntIntHashMap();

      iterateCreator(creatorId)
        .forEach(next -> itemIndex.putIfAbsent(next.itemIdx, next.pk));

      myCacheMissCount.incrementAndGet();

      return itemIndex;
    });
  }

  // Lock must be held before call.
  private SpecIterator iterateCreator(int creatorId) {
    final Next next = spec -> spec.creatorPrevPk;
    return new SpecIterator(find(myCreatorIndex, creatorId), next);
  }

  // Walks a chain of rows by following previous pks; must be used under the lock.
  private class SpecIterator implements Iterable<RowSpecExt>, Iterator<RowSpecExt> {
    private int myNextPk;
    private final Next myStrategy;

    SpecIterator(int headPk, Next strategy) {
      myStrategy = strategy;
      myNextPk = headPk;
    }

    @Override
    public boolean hasNext() {
      // Both EOL (-1) and 0 end the walk, because pks start at 1. A previous pk that points to a
      // cleared row yields EMPTY, whose chain fields are -1, so the walk stops there.
      return myNextPk > 0;
    }

    @Override
    public RowSpecExt next() {
      // If next is called past the end, EMPTY is returned instead of an exception being thrown,
      // and the chain stays ended.
      RowSpecExt current = hasNext() ? getRow0(myNextPk) : EMPTY;
      myNextPk = myStrategy.next(current);
      return current;
    }

    @NotNull
    @Override
    public Iterator<RowSpecExt> iterator() {
      return this;
    }
  }

  @Override
  public void clear(boolean resetId) {
    withLock(myLock.writeLock(), () -> {
      myRows.clear();
      myItemIndex.clear();
      myCreatorIndex.clear();
      // The per-creator indices refer to pks that no longer exist, so they must be dropped along
      // with the chains.
      myItemCreatorIndices.invalidateAll();
      // Without a reset, new pks keep growing after clear. Row ids handed out earlier then never
      // point at newer rows.
      if(resetId) {
        myNextPk = 1;
      }
    });
  }

  // Adds lget(key), which reuses the slot found by the preceding containsKey(key).
  private static class IntIntHashMap extends IntIntOpenHashMap {
    int lget(int key) {
      final int lslot;
      // lastSlot holds the slot found by the most recent containsKey on this map. Checking that
      // keys[lslot] equals key guards against a slot from a different lookup, and otherwise falls
      // back to an ordinary get.
      return (lslot = lastSlot) >= 0 && keys[lslot] == key ? values[lslot] : get(key);
    }
  }

  private static interface Next {
    int next(RowSpecExt spec);
  }

  private static class RowSpecExt {
    final int pk;
    final int itemPrevPk;
    final int itemCreatorPrevPk;
    final int creatorPrevPk;
    final int itemIdx;
    final int creatorId;
    final int originalId;
    final int semantics;

    RowSpecExt(int pk, int itemPrevPk, int itemCreatorPrevPk, int creatorPrevPk, int itemIdx, int creatorId,
      int originalId, int semantics)
    {
      this.pk = pk;
      this.itemPrevPk = itemPrevPk;
      this.itemCreatorPrevPk = itemCreatorPrevPk;
      this.creatorPrevPk = creatorPrevPk;
      this.itemIdx = itemIdx;
      this.creatorId = creatorId;
      this.originalId = originalId;
      this.semantics = semantics;
    }

    public boolean isEmpty() {
      return pk == 0;
    }
  }

  public String toDebugString() {
    IntIntOpenHashMap creators = new IntIntOpenHashMap();
    // Counts are gathered under the read lock, but the text is built after it is released.
    withLock(myLock.readLock(), () -> myRows.values().forEach((com.carrotsearch.hppc.procedures.ObjectProcedure<RowSpecExt>) rse -> {
      if (creators.containsKey(rse.creatorId)) {
        // lget() and lset() work on the slot found by the containsKey just above.
        creators.lset(creators.lget() + 1);
      } else {
        creators.put(rse.creatorId, 1);
      }
    }));

    StringBuilder result = new StringBuilder("FTRM{");
    for (IntIntCursor it : creators) {
      result.append("\n\tcreator ").append(it.key).append(" has ").append(it.value).append(" rows");
    }
    result.append("\n}");
    return result.toString();
  }
}
