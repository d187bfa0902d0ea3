/*
 * Gathers performance data for the attribute system: error reports for each attribute spec, timed
 * frames kept by a universal performance tracker, a bounded buffer of slow requests, and a record
 * of the latest cache cleanup. startComponent and stopComponent start and stop periodic pinging of
 * the inner tracker, so that pinging exists only while the component runs. cacheCleanup and
 * attributeSystemRequest give the tracker a callback that receives the frame. The callbacks turn
 * that frame into a RequestInfo tree through buildRequestInfo and store it. Broken attribute stats
 * live in a concurrent map and are turned into snapshots on demand.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.attribute.AttributeLoaderInfo;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.statistics.perf.PerformanceSnapshot;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTrackerImpl;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.perfstats.CircularBuffer;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributePerformanceTrackerImpl extends LifecycleAwareComponent implements AttributePerformanceTracker {
  /**
   * A request counts as slow when its frame total time is at least this value (default 500).
   * handleRequestTimeout returns early only when the time is strictly below it.
   */
  private final long mySlowRequestsThreshold =
      DarkFeatures.getLong("structure.attribute.performance.slowRequests.threshold", 500);
  private final int mySlowRequestsCount =
      DarkFeatures.getInteger("structure.attribute.performance.slowRequests.count", 400);
  /**
   * Capacity is read from mySlowRequestsCount when the object is built, so that field must be
   * declared and initialized before this one.
   */
  private final CircularBuffer<RequestInfo> mySlowRequests = new CircularBuffer<>(mySlowRequestsCount);
  /**
   * Holds one stats object per attribute spec. Each is created on the first report for that spec
   * and is removed only by clear().
   */
  private final ConcurrentMap<AttributeSpec<?>, AttributeBreakageStats> myBrokenAttributes = new ConcurrentHashMap<>();
  private final UniversalPerformanceTracker myPerformanceTracker;
  private final Pinger myPinger;

  /**
   * Volatile so callers of getLastCacheCleanupInfo on other threads see the latest record written
   * by saveCacheCleanup without locking.
   */
  private volatile RequestInfo myLastCacheCleanupInfo;


  public AttributePerformanceTrackerImpl(Pinger pinger, StructureStatisticsManager statisticsManager) {
    myPinger = pinger;
    myPerformanceTracker = new UniversalPerformanceTrackerImpl(statisticsManager, 12);
  }

  @Override
  protected void startComponent() {
    // The interval is 5 minutes, or 300000 ms.
    myPinger.ping(myPerformanceTracker, TimeUnit.MINUTES.toMillis(5));
  }

  @Override
  protected void stopComponent() {
    myPinger.stopPinging(myPerformanceTracker);
  }

  @Override
  public void reportBrokenAttribute(@NotNull AttributeLoaderInfo<?> info, @Nullable ApplicationUser user,
    @Nullable ForestSpec forestSpec, @Nullable StructureRow row, @Nullable ItemIdentity item, @Nullable Throwable exception)
  {
    AttributeSpec<?> spec = info.getSpec();
    // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first reports for one spec
    // share the same stats object.
    AttributeBreakageStats stats = myBrokenAttributes.computeIfAbsent(spec, AttributeBreakageStats::new);
    stats.report(info, user, forestSpec, row, item, exception);
  }

  @NotNull
  @Override
  public List<AttributeBreakageStats.Snapshot> getBrokenAttributes() {
    return myBrokenAttributes.values().stream()
      .map(AttributeBreakageStats::takeSnapshot)
      .collect(Collectors.toList());
  }

  @Override
  public void count(@NotNull AttributePerformanceEvent stat) {
    myPerformanceTracker.count(stat);
  }

  @Override
  public void count(@NotNull AttributePerformanceEvent stat, int count) {
    myPerformanceTracker.count(stat, count);
  }

  @Override
  public void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value) {
    myPerformanceTracker.globalRatio(prefix, trueValue, falseValue, value);
  }

  @NotNull
  @Override
  public UniversalPerformanceTracker.TrackerFrame cacheCleanup() {
    return myPerformanceTracker.frame("cacheCleanup", this::saveCacheCleanup);
  }

  @NotNull
  @Override
  public UniversalPerformanceTracker.TrackerFrame attributeSystemRequest(@NotNull String requestName, @Nullable ForestSpec forestSpec) {
    // The forest spec is captured so a slow request can be labelled with it.
    return myPerformanceTracker.frame(requestName, frame -> handleRequestTimeout(frame, forestSpec));
  }

  @NotNull
  @Override
  public UniversalPerformanceTracker.TrackerFrame attributeLoadingRequest(@NotNull AttributeSpec<?> attributeSpec) {
    // No callback is given, so attribute loading frames never reach the slow request buffer or the
    // cleanup record.
    return myPerformanceTracker.frame(attributeSpec.toString(), null);
  }

  @Override
  public void clear() {
    // Only breakage stats are reset; slow requests and the last cleanup record stay.
    myBrokenAttributes.clear();
  }

  @NotNull
  @Override
  public List<PerformanceSnapshot> getLastSnapshots() {
    return myPerformanceTracker.getLastSnapshots();
  }

  @NotNull
  @Override
  public List<RequestInfo> getSlowRequests() {
    return mySlowRequests.getElements();
  }

  @Override
  public RequestInfo getLastCacheCleanupInfo() {
    return myLastCacheCleanupInfo;
  }

  private void saveCacheCleanup(UniversalPerformanceTracker.TrackerFrame frame) {
    myLastCacheCleanupInfo = buildRequestInfo(null, frame);
  }

  private void handleRequestTimeout(UniversalPerformanceTracker.TrackerFrame frame, @Nullable ForestSpec spec) {
    if (frame.getTimeInfo().getTotalTime() < mySlowRequestsThreshold) {
      return;
    }
    String name;
    if (spec == null) {
      // A null forest spec gets a fixed "by ItemForest" suffix, so these requests can still be
      // told apart in the slow list.
      name = frame.getName() + "; by ItemForest";
    } else {
      name = frame.getName() + "; " + spec.toString();
    }
    mySlowRequests.add(buildRequestInfo(name, frame));
  }

  private RequestInfo buildRequestInfo(@Nullable String name, UniversalPerformanceTracker.TrackerFrame frame) {
    // Recurses through nested frames and keeps only the five with the largest total time at each
    // level, longest first. For example, nested times 10, 40, 5, 70, 20, 30 leave 70, 40, 30, 20,
    // 10.
    final List<RequestInfo> nestedRequests = frame.getNestedFrames()
      .stream()
      .map((nestedFrame) -> buildRequestInfo(null, nestedFrame))
      .sorted(Comparator.comparingLong(RequestInfo::getTotalTime).reversed())
      .limit(5)
      .collect(Collectors.toList());
    // Nested frames are always built with a null name, so they keep their own frame names; only a
    // top-level slow request gets the composed label.
    if (name == null) {
      name = frame.getName();
    }
    return new RequestInfo(name, frame.getStartTime(), frame.getTimeInfo().getTotalTime(), frame.getCounters(),
      nestedRequests);
  }
}
