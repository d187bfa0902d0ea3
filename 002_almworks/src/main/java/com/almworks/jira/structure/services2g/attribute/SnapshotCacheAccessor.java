/*
 * Serves one request against a validated snapshot of a shared per-forest value cache, sending each
 * attribute either to that shared cache or to a request-local matrix. setValue picks the side from
 * the caching strategy. After that, any spec with a column in the local matrix is read only from
 * that matrix, and every other spec goes to the shared cache with the snapshot passed along.
 * Reads, hits and writes are tallied in the shared counters, kept apart as cache and request-cache
 * statistics. Row locks come from the snapshot's lock sets and are taken only after a check that
 * the snapshot is not outdated.
 */
package com.almworks.jira.structure.services2g.attribute;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.services.generator.ForestGenerationMeta;
import com.almworks.jira.structure.util.La;
import com.atlassian.fugue.Pair;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

class SnapshotCacheAccessor implements CacheAccessor {
  private final ForestValueCache myCache;
  private final CacheSnapshotState mySnapshot;
  private final CacheCounters myCounters;
  /**
   * Holds values for attributes kept out of the shared cache for the life of this accessor; its
   * set of columns decides where reads go.
   */
  private final RowValueMatrix myUncachedResult = new RowValueMatrix();
  private final La<AttributeLoaderInfo<?>, Boolean> myUncachedLa = new La<AttributeLoaderInfo<?>, Boolean>() {
    @Override
    public Boolean la(AttributeLoaderInfo<?> loader) {
      // Sends a loader to the local matrix when that matrix already has a column for its spec,
      // whether or not the row has a value.
      return myUncachedResult.hasAttribute(loader.getSpec());
    }
  };
  private final La<AttributeLoaderInfo<?>, Boolean> myCachedLa = myUncachedLa.not();

  public SnapshotCacheAccessor(ForestValueCache cache, CacheSnapshotState snapshot, CacheCounters counters) {
    myCache = cache;
    mySnapshot = snapshot;
    myCounters = counters;
  }

  @Override
  public DataVersion getForestVersion() {
    return mySnapshot.getForestVersion();
  }

  @Override
  public DataVersion getItemsVersion() {
    return mySnapshot.getItemsVersion();
  }

  @Override
  public Forest getForest() {
    return mySnapshot.getForest();
  }

  @Override
  public ForestGenerationMeta getForestGenerationMeta() {
    return mySnapshot.getForestGenerationMeta();
  }

  @Override
  public boolean reportBrokenAttribute(AttributeSpec<?> spec) {
    return myCache.reportBrokenAttribute(spec);
  }

  @Override
  public void checkOutdated() throws OutdatedCacheException {
    if (mySnapshot.isOutdated())
      throw new OutdatedCacheException();
  }

  @Override
  public RowLock lockAggregates(long rowId) throws InterruptedException, OutdatedCacheException {
    // Checking first keeps an outdated snapshot from handing out a lock; the lock itself may block
    // and throw InterruptedException.
    checkOutdated();
    return new LockedRow(mySnapshot.getAggregateLockSet(), rowId);
  }

  @Override
  public RowLock lockPropagates(long rowId) throws InterruptedException, OutdatedCacheException {
    checkOutdated();
    return new LockedRow(mySnapshot.getPropagateLockSet(), rowId);
  }

  @Override
  public void lockAttributes(Collection<AttributeLoaderInfo<?>> attributes) {
    myCache.lockAttributes(attributes);
  }

  @Override
  public void releaseAttributes(Collection<AttributeLoaderInfo<?>> attributes) {
    myCache.releaseAttributes(attributes);
  }

  @Override
  public <T> void setValue(long rowId, AttributeLoaderInfo<T> attribute, AttributeValue<T> value) throws OutdatedCacheException {
    // Only SHOULD goes to the shared cache. Every other strategy stores into the request-local
    // matrix, which from then on serves all reads for that spec.
    boolean useCache = attribute.getCachingStrategy() == AttributeCachingStrategy.SHOULD;
    if (useCache) {
      myCache.setCoherentValue(mySnapshot, rowId, attribute.getSpec(), value);
      myCounters.count(CacheCounters.Stat.CACHE_WRITES);
    } else {
      myUncachedResult.putValue(rowId, attribute.getSpec(), value);
      myCounters.count(CacheCounters.Stat.REQUEST_CACHE_WRITES);
    }
  }

  @Override
  @Nullable
  public <T> AttributeValue<T> getValue(long row, AttributeSpec<T> spec) throws OutdatedCacheException {
    CacheCounters.Stat readStat, hitStat;
    AttributeValue<T> v;
    // Once the local matrix has a column for the spec, a missing row counts as a request-cache
    // miss and the shared cache is not consulted.
    if (myUncachedResult.hasAttribute(spec)) {
      readStat = CacheCounters.Stat.REQUEST_CACHE_READS;
      hitStat = CacheCounters.Stat.REQUEST_CACHE_HITS;
      v = myUncachedResult.getValue(row, spec);
    } else {
      v = myCache.getCoherentValue(mySnapshot, row, spec);
      readStat = CacheCounters.Stat.CACHE_READS;
      hitStat = CacheCounters.Stat.CACHE_HITS;
    }
    // Every call counts one read and counts a hit only when a value came back, so hits over reads
    // gives the hit ratio for each side.
    myCounters.count(readStat);
    if (v != null)
      myCounters.count(hitStat);
    return v;
  }

  @Override
  public boolean isUniqueInForest(ItemIdentity itemId) {
    return myCache.isUniqueAndCoherent(mySnapshot, itemId);
  }

  @Override
  public boolean fill(LongList rows, Collection<AttributeLoaderInfo<?>> attributes, RowValueMatrix result) throws OutdatedCacheException {
    Pair<Collection<AttributeLoaderInfo<?>>, Collection<AttributeLoaderInfo<?>>> ap = splitAttributes(attributes);
    Collection<AttributeSpec<?>> uncachedAttributes = AttributeLoaderInfo.SPEC.image(ap.left());
    Collection<AttributeSpec<?>> cachedAttributes = AttributeLoaderInfo.SPEC.image(ap.right());
    // Each side fills only its own specs, so the two counts add up to the number of cells copied.
    int uncached = myUncachedResult.fill(rows, uncachedAttributes, result);
    int cached = myCache.fillCoherently(mySnapshot, rows, cachedAttributes, result);
    // Reads are counted per cell: with 3 rows, 2 cached attributes and 1 uncached attribute,
    // CACHE_READS rises by 6 and REQUEST_CACHE_READS by 3.
    myCounters.count(CacheCounters.Stat.CACHE_READS, cachedAttributes.size() * rows.size());
    myCounters.count(CacheCounters.Stat.CACHE_HITS, cached);
    myCounters.count(CacheCounters.Stat.REQUEST_CACHE_READS, uncachedAttributes.size() * rows.size());
    myCounters.count(CacheCounters.Stat.REQUEST_CACHE_HITS, uncached);
    // Complete only when every cell was filled; in that example uncached + cached must equal 3 × 3
    // = 9.
    return uncached + cached == rows.size() * attributes.size();
  }

  @Override
  public List<AttributeLoaderInfo<?>> fillRow(long rowId, Collection<AttributeLoaderInfo<?>> attributes, LongSet wantedRows, RowValueMatrix result)
    throws OutdatedCacheException
  {
    Pair<Collection<AttributeLoaderInfo<?>>, Collection<AttributeLoaderInfo<?>>> ap = splitAttributes(attributes);
    Collection<AttributeLoaderInfo<?>> uncachedAttributes = ap.left();
    Collection<AttributeLoaderInfo<?>> cachedAttributes = ap.right();
    List<AttributeLoaderInfo<?>> leftUncached = myUncachedResult.fillRow(rowId, uncachedAttributes, wantedRows, result);
    List<AttributeLoaderInfo<?>> leftCached = myCache.fillRowCoherently(mySnapshot, rowId, cachedAttributes, wantedRows, result);
    myCounters.count(CacheCounters.Stat.CACHE_READS, cachedAttributes.size());
    // Hits are the attributes that did not come back in the missing list.
    myCounters.count(CacheCounters.Stat.CACHE_HITS, cachedAttributes.size() - leftCached.size());
    myCounters.count(CacheCounters.Stat.REQUEST_CACHE_READS, uncachedAttributes.size());
    myCounters.count(CacheCounters.Stat.REQUEST_CACHE_HITS, uncachedAttributes.size() - leftUncached.size());
    // When one side missed nothing, the other side's list is already the answer and no merge is
    // needed.
    if (leftUncached.isEmpty() || leftCached.isEmpty())
      return leftUncached.isEmpty() ? leftCached : leftUncached;
    ArrayList<AttributeLoaderInfo<?>> r = new ArrayList<>();
    // With misses on both sides, the result is rebuilt in the caller's attribute order. For input
    // [a, b, c], with a missed locally and c missed in the shared cache, the result is [a, c].
    for (AttributeLoaderInfo<?> attribute : attributes) {
      if (leftUncached.contains(attribute) || leftCached.contains(attribute))
        r.add(attribute);
    }
    return r;
  }

  private Pair<Collection<AttributeLoaderInfo<?>>, Collection<AttributeLoaderInfo<?>>> splitAttributes(Collection<AttributeLoaderInfo<?>> attributes) {
    // With no local columns, every attribute belongs to the shared cache and filtering is skipped.
    if (myUncachedResult.hasNoAttributes())
      return Pair.pair(Collections.<AttributeLoaderInfo<?>>emptyList(), attributes);
    // Collections2.filter returns live views, so membership is judged against whatever local
    // columns exist when a view is iterated or sized.
    Collection<AttributeLoaderInfo<?>> uncached = Collections2.filter(attributes, myUncachedLa.toPred());
    Collection<AttributeLoaderInfo<?>> cached = Collections2.filter(attributes, myCachedLa.toPred());
    return Pair.pair(uncached, cached);
  }

  @Override
  public boolean hasAllColumnValues(LongList rowIds, AttributeLoaderInfo<?> attribute) {
    // Same routing as getValue: a local column answers alone, even if it lacks some rows.
    if (myUncachedResult.hasAttribute(attribute.getSpec()))
      return myUncachedResult.hasAllColumnValues(rowIds, attribute);
    return myCache.hasAllColumnValuesCoherently(mySnapshot, rowIds, attribute);
  }

  /**
   * Holds the lock on one row in the given lock set from construction until unlock is called.
   */
  private class LockedRow extends RowLock {
    private final long myRowId;
    private final LongLockSet myLockSet;

    public LockedRow(LongLockSet lockSet, long rowId) throws InterruptedException {
      // The lock is taken before the fields are set, so if the wait is interrupted no LockedRow
      // exists and nothing needs releasing.
      lockSet.lock(rowId);
      myLockSet = lockSet;
      myRowId = rowId;
    }

    @Override
    public void unlock() {
      // Releases the same row in the same lock set that the constructor locked; the caller is
      // responsible for this call.
      myLockSet.unlock(myRowId);
    }
  }
}
