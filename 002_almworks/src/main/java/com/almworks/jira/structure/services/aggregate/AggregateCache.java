/*
 * Caches aggregate values per issue for one structure and computes missing values bottom-up over a
 * forest. Each issue's values are kept as an Object[] row, and the inherited aggregate-to-index
 * map gives each aggregate its slot in that row. Callers register aggregates with addAggregates,
 * which counts references and evicts idle, unreferenced ones, and later release them with
 * releaseAggregates. A lookup calls verifyForestVersion, then passes the returned LockSet to
 * fillResult and calculate; any invalidation replaces that lock set and marks the old one
 * outdated, so those calls return false. Shared state is guarded by the object's monitor, and
 * calculate0 also takes per-issue locks from the lock set.
 */
package com.almworks.jira.structure.services.aggregate;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.util.IssueSource;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AggregateCache extends AggregateResultImpl {
  private static final Logger logger = LoggerFactory.getLogger(AggregateCache.class);

  /**
   * Idle time after which an aggregate with no references can be evicted; it can be overridden in
   * milliseconds by a system property.
   */
  private static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(15);

  private final long myStructureId;
  private long myForestVersion;
  /**
   * Replaced on every invalidation; the old set is marked outdated so calculations still holding
   * it stop.
   */
  private LockSet<Long> myLockSet = new LockSet<Long>();
  /**
   * Created lazily and set back to null when empty; it records aggregates already logged as
   * failing, so each one is warned about only once while it stays in the map.
   */
  private WeakHashMap<Aggregate, Boolean> myBrokenAggregates;
  private final long myTimeout;
  /**
   * Last registration time of each aggregate, in System.nanoTime units, compared against myTimeout
   * during eviction.
   */
  private final Map<Aggregate, Long> myAccessTimes = new HashMap<Aggregate,Long>();
  private final Map<Aggregate, Integer> myReferenceCounts = new HashMap<Aggregate, Integer>();

  AggregateCache(long structureId) {
    myStructureId = structureId;
    long timeout = Long.getLong("almworks.aggregates.dev.cache.local.timeout", DEFAULT_TIMEOUT);
    // A negative property value is clamped to zero, which makes every unreferenced aggregate
    // expire on the next addAggregates call.
    myTimeout = TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeout));
  }

  long getStructureId() {
    return myStructureId;
  }

  synchronized void addAggregates(Collection<? extends Aggregate> aggregates) {
    long now = System.nanoTime();
    List<Aggregate> adding = null;
    for (Aggregate aggregate : aggregates) {
      retain(aggregate);
      myAccessTimes.put(aggregate, now);
      // A new aggregate takes the next slot at the end, so existing slot numbers stay valid until
      // the eviction pass below removes any.
      if (!myIndices.containsKey(aggregate)) {
        if (adding == null)
          adding = new ArrayList<Aggregate>();
        adding.add(aggregate);
        myIndices.put(aggregate, myIndices.size());
      }
    }
    IntArray removing = null;
    Iterator<Map.Entry<Aggregate, Long>> it = myAccessTimes.entrySet().iterator();
    while(it.hasNext()) {
      Map.Entry<Aggregate, Long> e = it.next();
      Aggregate aggregate = e.getKey();
      // Only aggregates idle longer than the timeout and with no outstanding retain are evicted;
      // the ones just added carry the current time, so they are never evicted here.
      if (now - e.getValue() > myTimeout && !isRetained(aggregate)) {
        if (removing == null)
          removing = new IntArray();
        removeBrokenAggregate(aggregate);
        // The index removed here is still the old slot number, because reindex runs only after
        // this loop, which is what rearrangeSlots expects.
        removing.add(myIndices.remove(aggregate));
        it.remove();
      }
    }
    if (adding != null || removing != null) {
      // reindex
      reindex();
      if (removing != null)
        rearrangeSlots(removing, adding == null ? 0 : adding.size());
      else
        addFreeSlots();
    }
  }

  private void retain(Aggregate aggregate) {
    assert Thread.holdsLock(this);
    Integer count = myReferenceCounts.get(aggregate);
    myReferenceCounts.put(aggregate, count == null ? 1 : count + 1);
  }

  private boolean isRetained(Aggregate aggregate) {
    return myReferenceCounts.containsKey(aggregate);
  }

  private void removeBrokenAggregate(Aggregate aggregate) {
    if (myBrokenAggregates != null) {
      myBrokenAggregates.remove(aggregate);
      if (myBrokenAggregates.isEmpty())
        myBrokenAggregates = null;
    }
  }

  /**
   * Gives consecutive indices in the map's iteration order; the slot compaction in rearrangeSlots
   * keeps surviving slots in their old order, so the two agree only if that iteration order
   * matches the old slot order.
   */
  private void reindex() {
    assert Thread.holdsLock(this);
    int index = 0;
    for (Map.Entry<Aggregate, Integer> e : myIndices.entrySet())
      e.setValue(index++);
  }

  private void rearrangeSlots(IntArray remove, int addFree) {
    assert Thread.holdsLock(this);
    remove.sortUnique();
    int nsize = myIndices.size();
    int rsize = remove.size();
    int osize = nsize + rsize - addFree;
    for (Map.Entry<Long, Object[]> e : myValues.entrySet()) {
      Object[] oldRow = e.getValue();
      Object[] newRow = new Object[nsize];
      // Walks the old row once, with nr being the next slot to drop from the sorted removal list,
      // and -1 once the list is used up.
      for (int n = 0, r = 0, nr = remove.get(0), o = 0; o < osize; o++) {
        if (o == nr) {
          ++r;
          nr = r < rsize ? remove.get(r) : -1;
        } else {
          newRow[n++] = oldRow[o];
        }
      }
      e.setValue(newRow);
    }
  }

  private void addFreeSlots() {
    assert Thread.holdsLock(this);
    int nsize = myIndices.size();
    for (Map.Entry<Long, Object[]> e : myValues.entrySet()) {
      Object[] oldValues = e.getValue();
      Object[] newValues = new Object[nsize];
      System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
      e.setValue(newValues);
    }
  }

  synchronized void releaseAggregates(Collection<? extends Aggregate> aggregates) {
    for (Aggregate aggregate : aggregates) {
      release(aggregate);
    }
  }

  private void release(Aggregate aggregate) {
    assert Thread.holdsLock(this);
    Integer count = myReferenceCounts.get(aggregate);
    if (count != null) {
      // Releasing an aggregate that is not retained does nothing; at a count of one the entry is
      // dropped, which makes the aggregate eligible for eviction.
      if (count == 1)
        myReferenceCounts.remove(aggregate);
      else
        myReferenceCounts.put(aggregate, count - 1);
    }
  }

  /**
   * Unlike eviction, this drops aggregates immediately, whatever their reference count or access
   * time.
   */
  synchronized void removeAggregates(Collection<? extends Aggregate> aggregates) {
    IntArray removing = new IntArray();
    for (Aggregate aggregate : aggregates) {
      Integer index = myIndices.get(aggregate);
      if (index != null) {
        removing.add(index);
        removeBrokenAggregate(aggregate);
        myAccessTimes.remove(aggregate);
        myIndices.remove(aggregate);
        myReferenceCounts.remove(aggregate);
      }
    }
    if (!removing.isEmpty()) {
      reindex();
      rearrangeSlots(removing, 0);
    }
  }

  synchronized void invalidateIssues(LongList issues) {
    if (issues != null && !issues.isEmpty()) {
      for (LongIterator it : issues) {
        myValues.remove(it.value());
      }
      // Even though only some rows are dropped, the whole lock set is replaced, so any calculation
      // in progress is abandoned rather than storing values based on the old data.
      nextLockSet();
    }
  }

  private void nextLockSet() {
    assert Thread.holdsLock(this);
    myLockSet.markOutdated();
    myLockSet = new LockSet<Long>();
  }

  synchronized void invalidateAll() {
    myValues.clear();
    myForestVersion = 0;
    nextLockSet();
  }

  synchronized void promoteVersion(StructureListener.StructureChanges changes) {
    // A version of zero means no forest version has been seen yet, so there is nothing to update.
    if (myForestVersion == 0)
      return; // no forest version known yet, nothing to promote

    long before = changes.getVersionBefore();
    long after = changes.getVersionAfter();
    if (myForestVersion == after)
      return; // already ok
    // The cache missed an earlier change, so it cannot tell which rows are stale and drops them
    // all.
    if (myForestVersion != before) {
      // out of sync
      myValues.clear();
      myForestVersion = after;
      nextLockSet();
      return;
    }
    // Both affected issues and their ancestors are dropped, since an ancestor's aggregate depends
    // on its subtree.
    invalidateIssues(changes.getAffectedIssuesSorted());
    invalidateIssues(changes.getAncestorsSorted());
    myForestVersion = after;
    nextLockSet();
  }

  synchronized LockSet<Long> verifyForestVersion(long forestVersion) {
    // A different forest version empties the cache and starts a new lock set; the returned set
    // must be passed to fillResult and calculate.
    if (myForestVersion != forestVersion) {
      myValues.clear();
      myForestVersion = forestVersion;
      nextLockSet();
    }
    return myLockSet;
  }

  synchronized boolean fillResult(LockSet<Long> lockSet, LongList issues, Collection<? extends Aggregate> aggregates, AggregateResultImpl result) {
    if (lockSet.isOutdated())
      return false;
    issues_loop: for (LongIterator it : issues) {
      long issueId = it.value();
      // Non-positive issue IDs are skipped.
      if (issueId <= 0)
        continue;
      Object[] values = myValues.get(issueId);
      if (values == null)
        continue;
      // A row is used only when every known aggregate has a non-null slot; otherwise the issue is
      // left out of the result, so calculate picks it up.
      for (Aggregate aggregate : aggregates) {
        Integer index = myIndices.get(aggregate);
        if (index != null && values[index] == null)
          continue issues_loop;
      }
      for (Aggregate aggregate : aggregates) {
        Integer index = myIndices.get(aggregate);
        // An aggregate that is not registered in this cache is reported as Marker.ERROR.
        result.putValue(issueId, aggregate, index == null ? Marker.ERROR : values[index]);
      }
    }
    return true;
  }

  /**
   * Not synchronized as a whole: the tree walk takes per-issue locks from the lock set and enters
   * the monitor only around cache reads and writes. It returns false when the lock set goes stale
   * or a lock cannot be taken.
   */
  boolean calculate(LockSet<Long> lockSet, Forest forest, LongList issues, Collection<? extends Aggregate> aggregates, IssueSource issueSource,
    AggregateResultImpl result) throws InterruptedException
  {
    if (forest == null || issueSource == null)
      return true;
    if (lockSet.isOutdated())
      return false;
    LongListHashIndex forestIndex = new LongListHashIndex(forest.getIssues());
    List<Aggregate> aBuffer = new ArrayList<Aggregate>(aggregates.size());
    Set<Long> visited = new HashSet<Long>();
    Set<Long> wanted = new HashSet<Long>();
    for (LongIterator it : issues)
      wanted.add(it.value());
    for (LongIterator it : issues) {
      long issueId = it.value();
      // Issues already filled by fillResult, or absent from the forest, are skipped.
      if (issueId <= 0 || forestIndex.indexOf(issueId) < 0 || result.hasIssue(issueId))
        continue;
      if (!calculate0(lockSet, issueId, forest, forestIndex, aggregates, wanted, result, issueSource, visited, aBuffer))
        return false;
    }
    return true;
  }

  private boolean calculate0(LockSet<Long> lockSet, long issueId, Forest forest, LongListHashIndex forestIndex, Collection<? extends Aggregate> aggregates, Set<Long> wanted,
    AggregateResultImpl result, IssueSource issueSource, Set<Long> visited, List<Aggregate> aBuffer) throws InterruptedException
  {
    // The visited set is shared by every starting issue in one calculate call, so each subtree is
    // walked once and a cycle stops here.
    if (!visited.add(issueId))
      return true; // visited, cycle
    if (!lockSet.lock(issueId))
      return false;
    try {
      // Children are calculated first, so their values are in the cache when the parent's
      // aggregate reads them through this cache.
      LongList children = forest.getChildrenAtIndex(forestIndex.indexOf(issueId));
      for (LongIterator it : children)
        if (!calculate0(lockSet, it.value(), forest, forestIndex, aggregates, wanted, result, issueSource, visited, aBuffer))
          return false;

      // now in post-order mode: all children are done, lets see if we have all values
      synchronized (this) {
        // The buffer is shared by the whole recursion, so it is cleared only after the children
        // return, and it is filled and used before any further recursion.
        aBuffer.clear();
        Object[] values = myValues.get(issueId);
        for (Aggregate aggregate : aggregates) {
          Integer index = myIndices.get(aggregate);
          if (index == null)
            continue;
          if (values == null || values[index] == null)
            aBuffer.add(aggregate);
          else if (wanted.contains(issueId))
            result.putValue(issueId, aggregate, values[index]);
        }
        if (aBuffer.isEmpty())
          return true; // nothing to calculate
      }

      Issue issue = issueSource.getIssue(issueId);
      if (issue == null)
        return true; // issue not found

      // we need to calculate aggregates
      synchronized (this) {
        // The monitor was released while fetching the issue, so the lock set may have been
        // replaced in the meantime.
        if (lockSet.isOutdated())
          return false;
        for (Aggregate aggregate : aBuffer) {
          // An aggregate may have been removed while the monitor was not held.
          if (!myIndices.containsKey(aggregate))
            continue;
          // Runs under the monitor because reportBrokenAggregate asserts that the lock is held.
          Object value = calculateSafe(aggregate, issue, children);
          // The value is stored in the cache for every visited issue, but goes into the result
          // only for requested issues.
          putValue(issueId, aggregate, value);
          if (wanted.contains(issueId))
            result.putValue(issueId, aggregate, value);
        }
      }
      return true;
    } finally {
      lockSet.unlock(issueId);
    }
  }

  private Object calculateSafe(Aggregate aggregate, Issue issue, LongList children) {
    try {
      // Aggregate failures, including LinkageError, are turned into Marker.ERROR and stored like
      // any other value, so they are not calculated again until the row is invalidated.
      return Marker.wrap(aggregate.calculate(issue, children, this));
    } catch (Exception e) {
      reportBrokenAggregate(aggregate, issue, e);
      return Marker.ERROR;
    } catch (LinkageError e) {
      reportBrokenAggregate(aggregate, issue, e);
      return Marker.ERROR;
    }
  }

  private void reportBrokenAggregate(Aggregate aggregate, Issue issue, Throwable e) {
    assert Thread.holdsLock(this);
    if (!myIndices.containsKey(aggregate))
      return; // removed in the meantime; ignore
    if (myBrokenAggregates == null)
      myBrokenAggregates = new WeakHashMap<Aggregate, Boolean>(4);
    // The warning is logged only on the first failure of an aggregate that is not already
    // recorded.
    if (myBrokenAggregates.put(aggregate, true) == null)
      logger.warn("Error calculating aggregate " + aggregate + " for issue " + StructureUtil.getDebugIssueString(issue), e);
  }
}
