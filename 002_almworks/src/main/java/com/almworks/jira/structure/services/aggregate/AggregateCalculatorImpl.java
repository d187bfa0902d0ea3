/*
 * Computes aggregate values for a set of issues over a structure's forest, keeping one
 * AggregateCache per structure id in a Guava cache. The public calculate overloads turn Issue
 * collections into issue ids plus an IssueSource and reorder the aggregates so dependencies come
 * first. For a valid structure id, values are first read from the per-structure cache, checked
 * against the forest version and its LockSet, and computed on a fresh forest only if that fails.
 * The listener registered in startComponent invalidates cached paths when issues change and
 * promotes cache versions when structures change; invalidate and removeAggregates let callers drop
 * entries directly.
 */
package com.almworks.jira.structure.services.aggregate;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.AggregateCalculator;
import com.almworks.jira.structure.api.aggregate.AggregateResult;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.SequentialStructureListener;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.almworks.jira.structure.util.IssueSource;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateCalculatorImpl extends LifecycleAwareComponent implements AggregateCalculator {
  private static final Logger logger = LoggerFactory.getLogger(AggregateCalculatorImpl.class);
  /**
   * How many times calculateCached reloads the full forest update before it returns null, which
   * makes calculate fall back to an uncached computation.
   */
  private static final int MAX_CACHE_CONSISTENT_LOAD_ATTEMPTS = 3;
  private static final String DEFAULT_SOFT = String.valueOf(true);
  /**
   * Expire-after-access default of 30 minutes, which is 1,800,000 ms.
   */
  private static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
  /**
   * Negative means no size bound, because the constructor applies maximumSize only when the limit
   * is 0 or more.
   */
  private static final int DEFAULT_LIMIT = -1;
  private static final int DEFAULT_CONCURRENCY = 1;

  private final IssueManager myIssueManager;
  private final StructureManager myStructureManager;
  private final IssueEventBridge myEventBridge;
  private final MyListener myListener = new MyListener();
  /**
   * One AggregateCache per structure id, created on first access by the loader below and shared by
   * all threads calculating for that structure.
   */
  private final Cache<Long, AggregateCache> myCaches;

  public AggregateCalculatorImpl(PluginAccessor pluginAccessor, PluginEventManager pluginEventManager,
      IssueManager issueManager, StructureManager structureManager, IssueEventBridge eventBridge)
  {
    super(pluginAccessor, pluginEventManager, "aggregate-calculator");
    myIssueManager = issueManager;
    myStructureManager = structureManager;
    myEventBridge = eventBridge;

    // System properties tune the cache: a negative timeout turns off expiry, a negative limit
    // turns off the size bound, and a concurrency below 1 leaves the Guava default in place.
    boolean soft = Boolean.parseBoolean(System.getProperty("almworks.aggregates.dev.cache.global.softrefs", DEFAULT_SOFT));
    long timeout = Long.getLong("almworks.aggregates.dev.cache.global.timeout", DEFAULT_TIMEOUT);
    int limit = Integer.getInteger("almworks.aggregates.dev.cache.global.limit", DEFAULT_LIMIT);
    int cc = Integer.getInteger("almworks.aggregates.dev.cache.global.concurrency", DEFAULT_CONCURRENCY);

    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    if (soft) builder = builder.softValues();
    if (timeout >= 0) builder = builder.expireAfterAccess(timeout, TimeUnit.MILLISECONDS);
    if (limit >= 0) builder = builder.maximumSize(limit);
    if (cc >= 1) builder = builder.concurrencyLevel(cc);
    myCaches = builder.build(new CacheLoader<Long, AggregateCache>() {
      @Override
      public AggregateCache load(Long structureId) throws Exception {
        return new AggregateCache(structureId == null ? 0L : structureId);
      }
    });
  }

  public void startComponent() {
    // The same listener object is attached to both event sources; stopComponent must detach it
    // from both.
    myEventBridge.addListener(myListener);
    myStructureManager.addListener(myListener);
  }

  public void stopComponent() {
    myEventBridge.removeListener(myListener);
    myStructureManager.removeListener(myListener);
  }

  @Override
  @NotNull
  public AggregateResult calculate(Long structureId, Collection<? extends Issue> issues, Collection<? extends Aggregate> aggregates) {
    return calculate(structureId, issueIds(issues), aggregates, source(issues));
  }

  @NotNull
  public AggregateResult calculate(Long structureId, LongList issues, Collection<? extends Aggregate> aggregates) {
    return calculate(structureId, issues, aggregates, source());
  }

  @NotNull
  public AggregateResult calculate(Long structureId, LongList issues, Collection<? extends Aggregate> aggregates, IssueSource issueSource) {
    // Null or non-positive structure ids and empty or null inputs give EMPTY without touching any
    // cache.
    if (!isValidStructure(structureId) || issues == null || issues.isEmpty() || aggregates == null || aggregates.isEmpty())
      return AggregateResult.EMPTY;
    // Replaces the caller's collection with a list where every dependency comes before the
    // aggregates that need it, so the cache and the result are set up in that order.
    aggregates = dependenciesFirst(aggregates);
    AggregateCache cache = myCaches.getUnchecked(structureId);
    // Each addAggregates is paired with releaseAggregates in the finally block, so the pairing
    // holds on a cached return, on interruption and on exceptions.
    cache.addAggregates(aggregates);
    try {
      try {
        AggregateResult result = calculateCached(structureId, issues, aggregates, issueSource, cache);
        // A null result means every cached attempt failed, so control falls through to the
        // uncached computation below.
        if (result != null) return result;
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller before giving up with an empty result.
        Thread.currentThread().interrupt();
        logger.warn("Aggregate calculation interrupted", e);
        return AggregateResult.EMPTY;
      }
    } finally {
      cache.releaseAggregates(aggregates);
    }
    try {
      // The fallback reads the current forest directly and computes in a throwaway cache; a
      // StructureException here gives EMPTY.
      return calculateUncached(myStructureManager.getForest(structureId, null, true), issues, aggregates, issueSource);
    } catch (StructureException e) {
      return AggregateResult.EMPTY;
    }
  }

  private AggregateResult calculateCached(Long structureId, LongList issues, Collection<? extends Aggregate> aggregates,
      IssueSource issueSource, AggregateCache cache) throws InterruptedException
  {
    long version = myStructureManager.getForestVersion(structureId, null, true);
    // A non-positive version returns EMPTY rather than null, so it does not trigger the uncached
    // fallback.
    if (version <= 0) return AggregateResult.EMPTY;
    AggregateResultImpl result = new AggregateResultImpl();
    result.setAggregates(aggregates);
    // Fast path: the result is complete only if every requested issue got values, e.g. 10
    // requested issues with 8 found in the cache goes on to the loop.
    LockSet<Long> lockSet = cache.verifyForestVersion(version);
    if (cache.fillResult(lockSet, issues, aggregates, result) && result.getIssueCount() == issues.size()) {
      return result;
    }
    for (int attempt = 0; attempt < MAX_CACHE_CONSISTENT_LOAD_ATTEMPTS; attempt++) {
      ForestUpdate.Full ff;
      try {
        // The cast relies on getForestUpdate returning a full update when no base version is
        // given.
        ff = (ForestUpdate.Full) myStructureManager.getForestUpdate(structureId, null, null, null, true);
      } catch (StructureException e) {
          logger.warn("StructureException while calculating aggregates for structure " + structureId, e);
          return AggregateResult.EMPTY;
      }
      LockSet<Long> current = cache.verifyForestVersion(ff.getVersion());
      // A different LockSet object means the cache moved to another forest version since the last
      // check, so partial values are dropped and the fast path is retried against the new version.
      if(current != lockSet) {
        lockSet = current;
        result.clear();
        if (cache.fillResult(lockSet, issues, aggregates, result) && result.getIssueCount() == issues.size()) {
          return result;
        }
      }
      // A false return from cache.calculate starts another attempt with a freshly loaded forest
      // update.
      if (cache.calculate(lockSet, ff.getForest(), issues, aggregates, issueSource, result)) return result;
    }
    return null;
  }

  @Override
  @NotNull
  public AggregateResult calculate(Forest forest, Collection<? extends Issue> issues, Collection<? extends Aggregate> aggregates) {
    return calculate(forest, issueIds(issues), aggregates, source(issues));
  }

  @NotNull
  public AggregateResult calculate(Forest forest, LongList issues, Collection<? extends Aggregate> aggregates) {
    return calculate(forest, issues, aggregates, source());
  }

  @NotNull
  private AggregateResult calculate(Forest forest, LongList issues, Collection<? extends Aggregate> aggregates, IssueSource issueSource) {
    if (forest == null || issues == null || issues.isEmpty() || aggregates == null || aggregates.isEmpty())
      return AggregateResult.EMPTY;
    aggregates = dependenciesFirst(aggregates);
    return calculateUncached(forest, issues, aggregates, issueSource);
  }

  private AggregateResult calculateUncached(Forest forest, LongList issues, Collection<? extends Aggregate> aggregates,
      IssueSource issueSource)
  {
    if (forest == null || issues == null || issues.isEmpty()) return AggregateResult.EMPTY;
    // A temporary cache with structure id 0 and version 0 that is never stored in myCaches, so
    // nothing computed here is reused.
    AggregateCache cache = new AggregateCache(0);
    cache.addAggregates(aggregates);
    AggregateResultImpl result = new AggregateResultImpl();
    result.setAggregates(aggregates);
    try {
      cache.calculate(cache.verifyForestVersion(0), forest, issues, aggregates, issueSource, result);
      return result;
    } catch (InterruptedException e) { /* should never happen */
      Thread.currentThread().interrupt();
      throw new AssertionError(e);
    }
  }

  private boolean isValidStructure(Long structureId) {
    return structureId != null && structureId > 0;
  }

  private LongList issueIds(Collection<? extends Issue> issues) {
    // Null issues and null or non-positive ids are skipped; for issues with ids 5, null and 0 the
    // result is [5].
    if (issues == null || issues.isEmpty()) return LongList.EMPTY;
    LongArray result = new LongArray(issues.size());
    for (Issue issue : issues) {
      if (issue == null) continue;
      Long issueId = issue.getId();
      if (issueId == null || issueId <= 0) continue;
      result.add(issueId);
    }
    return result.isEmpty() ? LongList.EMPTY : result;
  }

  private IssueSource source(Collection<? extends Issue> issues) {
    // The source is seeded with the Issue objects the caller already holds.
    IssueSource source = new IssueSource(myIssueManager);
    source.addIssues(issues);
    return source;
  }

  private IssueSource source() {
    return new IssueSource(myIssueManager);
  }

  public void clearCache() {
    myCaches.invalidateAll();
  }

  /**
   * Both null clears everything; only structure ids drops those whole caches; with issue ids, the
   * chosen caches (or all when structureIds is null) stay but lose the values on those issues'
   * paths.
   */
  public void invalidate(@Nullable LongList structureIds, @Nullable LongList issueIds) {
    if(structureIds == null && issueIds == null) {
      clearCache();
      return;
    }
    if(issueIds == null) {
      for(LongIterator it : structureIds) {
        myCaches.invalidate(it.value());
      }
      return;
    }
    ConcurrentMap<Long, AggregateCache> caches = myCaches.asMap();
    Collection<AggregateCache> invalidate;
    if(structureIds != null) {
      invalidate = new ArrayList<AggregateCache>();
      for(LongIterator it : structureIds) {
        AggregateCache cache = caches.get(it.value());
        if(cache != null) {
          invalidate.add(cache);
        }
      }
    } else {
      // A live view of the Guava map, so caches loaded concurrently may also be visited.
      invalidate = caches.values();
    }
    for(AggregateCache cache : invalidate) {
      invalidateRootPaths(cache, issueIds);
    }
  }

  /**
   * For each positive id, collects every issue on its path in the cached structure, or the id
   * itself when the path is empty; sortUnique removes duplicates, so two changed issues under the
   * same parent report that parent once.
   */
  private void invalidateRootPaths(AggregateCache cache, LongList changedOrDeletedIds) {
    LongArray affected = new LongArray();
    for (LongIterator it : changedOrDeletedIds) {
      long issueId = it.value();
      if (issueId <= 0) continue;
      LongList path = myStructureManager.getIssuePathIgnorePermissions(cache.getStructureId(), issueId);
      if (path.isEmpty()) affected.add(issueId); // issue not found in the structure
      else affected.addAll(path);
    }
    if (!affected.isEmpty()) {
      affected.sortUnique();
      cache.invalidateIssues(affected);
    }
  }

  public void removeAggregates(@Nullable Collection<? extends Aggregate> aggregates, boolean fullyRemove) {
    if (aggregates == null || aggregates.isEmpty()) return;
    // With fullyRemove, the list is expanded by dependenciesFirst to include every dependency of
    // the given aggregates before they are removed from each existing cache.
    if (fullyRemove) aggregates = dependenciesFirst(aggregates);
    for (AggregateCache cache : myCaches.asMap().values())
      if (cache != null) cache.removeAggregates(aggregates);
  }

  @SuppressWarnings("unchecked")
  private static List<Aggregate> dependenciesFirst(Collection<? extends Aggregate> aggregates) {
    Set<Aggregate> visited = new HashSet<Aggregate>();
    List<Aggregate> order = new ArrayList<Aggregate>();
    for (Aggregate aggregate : aggregates) {
      dependenciesFirst(aggregate, visited, order);
    }
    return order;
  }

  private static void dependenciesFirst(Aggregate<?> object, Set<Aggregate> visited, List<Aggregate> order) {
    if (object == null) return;
    if(visited.add(object)) {
      for (Aggregate next : getDependenciesSafe(object)) {
        dependenciesFirst(next, visited, order);
      }
      order.add(object);
    }
  }

  /**
   * Exceptions and LinkageErrors from an aggregate's getDependencies are logged and treated as
   * having no dependencies, so one broken aggregate does not stop ordering the rest.
   */
  private static List<Aggregate> getDependenciesSafe(final Aggregate<?> object) {
    try {
      List<Aggregate> list = object.getDependencies();
      if(list != null) {
        return list;
      }
    } catch(Exception e) {
      logger.warn("Error obtaining dependencies for aggregate " + object, e);
    } catch (LinkageError e) {
      logger.warn("Error obtaining dependencies for aggregate " + object, e);
    }
    return Collections.<Aggregate>emptyList();
  }

  private class MyListener extends SequentialStructureListener.Simple implements IssueListener {
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      // The event carries no structure id, so every cached structure invalidates the paths of the
      // affected issues.
      LongList sortedIssues = event.getAffectedIssuesSorted();
      for (AggregateCache cache : myCaches.asMap().values()) {
        if (cache == null) continue;
        invalidateRootPaths(cache, sortedIssues);
      }
    }

    public void onStructureChanged(@NotNull Map<Long, StructureListener.StructureChanges> changed) {
      ConcurrentMap<Long, AggregateCache> caches = myCaches.asMap();
      for (Map.Entry<Long, StructureListener.StructureChanges> e : changed.entrySet()) {
        // Only structures that already have a cache are updated; changes to others are ignored
        // because their cache will be created fresh.
        AggregateCache cache = caches.get(e.getKey());
        if(cache != null) {
          cache.promoteVersion(e.getValue());
        }
      }
    }
  }
}
