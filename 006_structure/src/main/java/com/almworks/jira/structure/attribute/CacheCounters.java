/*
 * Defines the fixed set of counters kept for attribute caching and counts them through the generic
 * StatCounters base, keyed by the nested Stat enum. Each constant carries a readable label
 * returned by getDescription. The counters cover request handling, cache reads, writes and
 * removals, forest and item updates, retries of consistent loads, evictions and failures.
 * countCachedCalculateAttempt turns a load attempt number into one of three retry counters and
 * leaves first attempts uncounted.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.util.StatCounters;

public class CacheCounters extends StatCounters<CacheCounters.Stat> {
  /**
   * Hands Stat.class to the StatCounters constructor as the enum type whose constants are counted.
   */
  public CacheCounters() {
    super(Stat.class);
  }

  /**
   * The constants fall into groups: request and cache access, then forest and item updates with
   * consistent-load retries and concurrent validations, then eviction, then failures.
   */
  public enum Stat {
    CLEAR("clear requests"),
    REQUESTS_WITH_SPEC("requests for a spec'ed forest with cache"),
    REQUESTS_WITH_FOREST("requests for a forest instance"),
    REQUESTS_WITH_ITEM_FOREST("requests for an item forest instance"),
    REQUESTS_SERVED_FROM_CACHE("requests (with a spec) that were processed based on the cache"),
    REQUESTS_SERVED_WITHOUT_CACHE("requests (with a spec) that were processed without the cache"),
    CACHE_READS("requests for a value in cache"),
    CACHE_HITS("values found in cache"),
    CACHE_WRITES("value written to cache"),
    REQUEST_CACHE_WRITES("value written to request cache"),
    REQUEST_CACHE_READS("requests for a value in cache for current request"),
    REQUEST_CACHE_HITS("values found in cache for current request"),
    CACHE_REMOVALS("number of values to be removed from cache"),
    CACHE_REMOVAL_HITS("number of values actually removed from cache"),
    FULL_CACHE_HITS("all values already in cache"),
    FULL_CACHE_MISSES("some values are not in cache"),
    FULL_ROW_HITS("all required values for a row already in cache"),
    FULL_ROW_MISSES("some required values for a row are not in cache"),
    ITEM_RESOLUTION("item object looked up by item id"),
    ROW_INVALID("invalid row"),

    FOREST_TOTAL_UPDATE("forest total updates"),
    FOREST_INCREMENTAL_UPDATE("forest incremental updates"),
    FOREST_INCREMENTAL_UPDATE_ENTRIES("forest incremental update entries"),
    ITEM_TOTAL_UPDATE("item total updates"),
    ITEM_INCREMENTAL_UPDATE("item incremental updates"),
    ITEM_INCREMENTAL_UPDATE_ENTRIES("item incremental update entries"),
    CONCURRENT_CHANGES_RELOAD("reloading attributes after concurrent changes to items or forest"),
    CONSISTENT_LOAD_2ND_ATTEMPT("2nd attempt to load values consistently"),
    CONSISTENT_LOAD_3RD_ATTEMPT("3rd attempt to load values consistently"),
    CONSISTENT_LOAD_4PLUS_ATTEMPT("4th or later attempts to load values consistently"),
    CONSISTENT_LOAD_FAILED("multiple attempts to load values consistently failed"),
    INCOHERENT_CACHE_VALIDATION_CYCLE("concurrent validation during forest update preparation"),
    INCOHERENT_CACHE_VALIDATION_ITEMS("concurrent validation during forest update preparation - items changed"),
    INCOHERENT_CACHE_VALIDATION_FOREST("concurrent validation during forest update preparation - forest changed"),
    INCOHERENT_CACHE_VALIDATION_FAILURE("concurrent validations prevented cached value retrieval"),

    EVICTED_ATTRIBUTES("attribute caches evicted"),

    LOADER_FAILURE("exceptions thrown by attribute loader"),
    PROVISION_EXCEPTION("attribute provision error"),
    STRUCTURE_EXCEPTION("structure exceptions");

    /**
     * Readable label that explains what the counter measures.
     */
    private final String myDescription;

    Stat(String description) {
      myDescription = description;
    }

    public String getDescription() {
      return myDescription;
    }
  }

  /**
   * Counts a retry of a consistent cached load by its 1-based attempt number. Attempt 1, and any
   * value below it, counts nothing because a first try is not a retry. For example, attempt 2
   * counts CONSISTENT_LOAD_2ND_ATTEMPT, attempt 3 counts CONSISTENT_LOAD_3RD_ATTEMPT, and attempt
   * 7 counts CONSISTENT_LOAD_4PLUS_ATTEMPT.
   */
  public void countCachedCalculateAttempt(int attempt) {
    if (attempt <= 1) {
      return;
    }
    Stat stat;
    if (attempt == 2) {
      stat = Stat.CONSISTENT_LOAD_2ND_ATTEMPT;
    } else if (attempt == 3) {
      stat = Stat.CONSISTENT_LOAD_3RD_ATTEMPT;
    } else {
      stat = Stat.CONSISTENT_LOAD_4PLUS_ATTEMPT;
    }
    // Records the chosen stat through the count method inherited from StatCounters.
    count(stat);
  }
}
