package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.AttributeLoaderInfo;
import com.almworks.jira.structure.statistics.perf.PerformanceSnapshot;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Statistics of the attribute system: counted events, timed requests (the slow ones kept), the last cache cleanup,
 * and the attributes whose loaders failed.
 */
public interface AttributePerformanceTracker {
  /**
   * Any of the context arguments may be null when it is not known.
   */
  void reportBrokenAttribute(@NotNull AttributeLoaderInfo<?> info, @Nullable ApplicationUser user,
    @Nullable ForestSpec forestSpec, @Nullable StructureRow row, @Nullable ItemIdentity item, @Nullable Throwable exception);

  @NotNull
  List<AttributeBreakageStats.Snapshot> getBrokenAttributes();

  void count(@NotNull AttributePerformanceEvent stat);

  /**
   * Adds count rather than 1. Example: an incremental item update naming 3 items adds 3 to
   * ITEM_INCREMENTAL_UPDATE_ENTRIES.
   */
  void count(@NotNull AttributePerformanceEvent stat, int count);

  /** Counts how often a condition held, under {@code prefix + trueValue} or {@code prefix + falseValue}. */
  void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value);

  /** Times a cleanup of the value caches; closing the frame ends it. */
  @NotNull
  UniversalPerformanceTracker.TrackerFrame cacheCleanup();

  /** Times a request to the attribute system; a slow one is kept among the slow requests. */
  @NotNull
  UniversalPerformanceTracker.TrackerFrame attributeSystemRequest(@NotNull String requestName, @Nullable ForestSpec forestSpec);

  /** Times the loading of one attribute, nested in the current request. */
  @NotNull
  UniversalPerformanceTracker.TrackerFrame attributeLoadingRequest(@NotNull AttributeSpec<?> attributeSpec);

  /** Forgets the broken attributes. */
  void clear();

  @NotNull
  List<PerformanceSnapshot> getLastSnapshots();

  @NotNull
  List<RequestInfo> getSlowRequests();

  @Nullable
  RequestInfo getLastCacheCleanupInfo();

  /**
   * A timed request with its counters and its slowest nested requests.
   */
  final class RequestInfo {
    private final String myName;
    private final long myStartTime;
    /**
     * In milliseconds, as toString prints it.
     */
    private final long myTotalTime;
    private final Map<String, Long> myCounters;
    private final List<RequestInfo> myNestedRequests;

    public RequestInfo(String name, long startTime, long totalTime, Map<String, Long> counters, List<RequestInfo> nestedRequests) {
      myName = name;
      myStartTime = startTime;
      myTotalTime = totalTime;
      // Null counters and null nested requests become empty immutable collections, so the getters
      // never return null. Given collections are kept as passed, not copied.
      myCounters = counters == null ? Collections.emptyMap() : counters;
      myNestedRequests = nestedRequests == null ? Collections.emptyList() : nestedRequests;
    }

    public String getName() {
      return myName;
    }

    public long getStartTime() {
      return myStartTime;
    }

    public long getTotalTime() {
      return myTotalTime;
    }

    public Map<String, Long> getCounters() {
      return myCounters;
    }

    public List<RequestInfo> getNestedRequests() {
      return myNestedRequests;
    }

    @Override
    public String toString() {
      // Example: a request named "validate" taking 42 ms prints "validate 42ms".
      return myName + " " + myTotalTime + "ms";
    }
  }
}
