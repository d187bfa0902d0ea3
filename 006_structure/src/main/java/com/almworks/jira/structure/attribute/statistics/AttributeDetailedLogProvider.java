/*
 * Turns attribute-subsystem diagnostics into a tree of text NodeInfo nodes: per-snapshot and
 * cumulative performance statistics from the tracker, broken-attribute reports and, optionally,
 * value-cache sizes per attribute. dump is the entry point; it builds one window node per snapshot
 * through buildWindow, which fans out into counters, ratios and roots. Those share overloaded
 * buildNodeInfo and buildLeaf helpers that return null when a statistic is absent, and callers
 * filter the nulls out. Extractor functions pick either the window or the total view of each
 * FullSnapshot, so one set of builders serves both the historical and the "Total" trees.
 */
package com.almworks.jira.structure.attribute.statistics;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.attribute.AttributeServiceSupport;
import com.almworks.jira.structure.attribute.CachedValueVisitor;
import com.almworks.jira.structure.attribute.ValueCacheManager;
import com.almworks.jira.structure.attribute.ValueCacheSizeCounter;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.statistics.BinUtil;
import com.almworks.jira.structure.statistics.perf.AggregatedStatisticsNode;
import com.almworks.jira.structure.statistics.perf.AggregatedStatisticsNode.Snapshot;
import com.almworks.jira.structure.statistics.perf.DoubleStatistics;
import com.almworks.jira.structure.statistics.perf.DoubleStatistics.FullSnapshot;
import com.almworks.jira.structure.statistics.perf.PerformanceEvent;
import com.almworks.jira.structure.statistics.perf.PerformanceSnapshot;
import com.almworks.jira.structure.statistics.perf.RatioCounter;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class AttributeDetailedLogProvider {
  /**
   * Formats snapshot headers and the first/last breakage times with millisecond precision.
   */
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

  private final AttributeServiceSupport myAttributeServiceSupport;
  private final AttributePerformanceTracker myPerformanceTracker;

  public AttributeDetailedLogProvider(AttributeServiceSupport attributeServiceSupport,
      AttributePerformanceTracker performanceTracker)
  {
    myAttributeServiceSupport = attributeServiceSupport;
    myPerformanceTracker = performanceTracker;
  }

  /**
   * Returns null when the service has no value cache manager. Otherwise it walks every cached
   * value of every cache into a size counter. A checked AttributeProcessException from any cache
   * is rethrown unchecked, so one failing cache aborts the whole dump.
   */
  @Nullable
  private NodeInfo dumpCacheInfo() {
    ValueCacheManager valueCacheManager = myAttributeServiceSupport.getValueCacheManagerIfPresent();
    if (valueCacheManager == null) return null;
    ValueCacheSizeCounter valueCacheSizeCounter = new ValueCacheSizeCounter();
    for (ValueCacheManager.CacheHolder cache : valueCacheManager.getAllCaches()) {
      try {
        // The visitor is built per spec and returns KEEP for each value, so counting leaves the
        // cache contents untouched.
        cache.visitCachedValues(spec ->
          value -> {
            valueCacheSizeCounter.count(spec, value);
            return CachedValueVisitor.Action.KEEP;
          }, AttributeProcess.DUMMY_PROCESS);
      } catch (AttributeProcessException e) {
        throw new StructureRuntimeException(e);
      }
    }
    long totalSize = valueCacheSizeCounter.getTotalSize();
    // Largest attributes come first; each becomes a leaf such as "1024 bytes (3 values) : <spec>".
    List<NodeInfo> attributes = valueCacheSizeCounter.attributes()
      .sorted(
        Comparator.comparing(ValueCacheSizeCounter.AttributeInfo::getSize, Comparator.reverseOrder()))
      .map(p -> p.getSize() + " bytes (" + p.getCount() + " values) : " + p.getAttributeSpec())
      .map(NodeInfo::leaf)
      .collect(Collectors.toList());

    // Each map key becomes a branch label, and the specs in its value list become leaves under it.
    List<NodeInfo> unknownValueClassesNode = valueCacheSizeCounter.getUnknownValueClasses().entrySet().stream()
      .map(e -> NodeInfo.branch(
        e.getKey(),
        e.getValue().stream()
          .map(AttributeSpec::toString)
          .map(NodeInfo::leaf)
          .collect(Collectors.toList())))
      .collect(Collectors.toList());
    return NodeInfo.branch("Cache info", new NodeInfo[] {
      NodeInfo.leaf("Total size: " + totalSize),
      NodeInfo.branch("Size by attribute", attributes),
      NodeInfo.branch("Unknown value classes", unknownValueClassesNode) });
  }

  /**
   * Passing true skips the cache walk, leaving cache info null. Historical and total statistics
   * stay null, not empty, when the tracker has no snapshots. The broken-attribute list is never
   * null.
   */
  public DetailedAttributeInfo dump(boolean withoutCacheInfo) {
    NodeInfo myCacheInfo = withoutCacheInfo ? null : dumpCacheInfo();

    List<NodeInfo> myHistoricalStat = null;
    NodeInfo myTotalStat = null;
    List<PerformanceSnapshot> snapshots = myPerformanceTracker.getLastSnapshots();
    if (!snapshots.isEmpty()) {
      // Sorted newest first, and each snapshot is labelled with its formatted time. This window
      // view covers that snapshot's interval only.
      myHistoricalStat = snapshots.stream()
        .sorted(Comparator.comparing(PerformanceSnapshot::getSnapshotTime, Comparator.reverseOrder()))
        .map(snapshot ->
          buildWindow(DATE_FORMATTER.format(snapshot.getSnapshotTime()),
            snapshot, FullSnapshot::getWindow, RatioCounter.FullSnapshot::getWindow))
        .collect(Collectors.toList());
      // The cumulative view comes from the last element in the tracker's own list order. The sort
      // above ran on a separate stream and did not reorder the list.
      myTotalStat = buildWindow(
        "Total", snapshots.get(snapshots.size() - 1), FullSnapshot::getTotal, RatioCounter.FullSnapshot::getTotal);
    }
    List<NodeInfo> myBrokenAttributes = myPerformanceTracker.getBrokenAttributes().stream()
      .map(AttributeDetailedLogProvider::buildBrokenAttribute)
      .collect(Collectors.toList());

    return new DetailedAttributeInfo(myHistoricalStat, myTotalStat, myBrokenAttributes, myCacheInfo);
  }

  /**
   * Whatever the order in which they are computed, the children always appear as Counters, Ratios,
   * Roots. An empty section still appears as an empty branch.
   */
  private static NodeInfo buildWindow(String name, PerformanceSnapshot snapshot,
      Function<FullSnapshot, DoubleStatistics.Snapshot> doubleStatExtractor,
      Function<RatioCounter.FullSnapshot, RatioCounter.Snapshot> ratioStatExtractor)
  {
    List<NodeInfo> roots = buildRoots(snapshot.getRootNodes(), doubleStatExtractor);
    List<NodeInfo> ratios = buildRatios(snapshot.getGlobalRatios(), ratioStatExtractor);
    List<NodeInfo> counters = buildCounters(snapshot.getCountStatistics(), doubleStatExtractor);
    return NodeInfo.branch(name,
      new NodeInfo[] {
        NodeInfo.branch("Counters", counters),
        NodeInfo.branch("Ratios", ratios),
        NodeInfo.branch("Roots", roots) }
    );
  }

  private static List<NodeInfo> buildCounters(Map<PerformanceEvent, List<FullSnapshot>> stats,
      Function<FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    List<NodeInfo> result = new ArrayList<>();
    for (Map.Entry<PerformanceEvent, List<FullSnapshot>> e : stats.entrySet()) {
      PerformanceEvent event = e.getKey();
      // One entry per bin slot. The event's list must hold at least getBinArrayLength entries or
      // get(i) throws. An empty bin name is dropped from the join: event "E" with bin "" gives
      // "E", and with bin "b" gives "E.b".
      for (int i = 0; i < BinUtil.getBinArrayLength(event.getBins()); i++) {
        FullSnapshot stat = e.getValue().get(i);
        String binName = BinUtil.getBinName(i, event.getBins());
        String name = Stream.of(event.name(), binName)
          .filter(StringUtils::isNotEmpty)
          .collect(Collectors.joining("."));
        NodeInfo nodeInfo = buildNodeInfo(name, stat, statExtractor);
        if (nodeInfo != null) {
          result.add(nodeInfo);
        }
      }
    }
    return result;
  }

  private static List<NodeInfo> buildRatios(Map<String, RatioCounter.FullSnapshot> stats,
      Function<RatioCounter.FullSnapshot, RatioCounter.Snapshot> statExtractor)
  {
    return stats.entrySet().stream()
      .map(e -> buildNodeInfo(e.getKey(), e.getValue(), statExtractor))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  private static List<NodeInfo> buildRoots(Map<String, Snapshot> stats,
      Function<FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    // Entries are ordered by getRootsComparator before conversion, and roots with no data at all
    // are dropped.
    return stats.entrySet().stream()
      .sorted(Map.Entry.comparingByValue(getRootsComparator(statExtractor)))
      .map(e -> buildNodeInfo(e.getKey(), e.getValue(), statExtractor))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  /**
   * Roots without a "calculate" nested part sort first. Next come roots whose extracted calculate
   * total time is null. The rest sort by average descending, so a 12.0 average precedes 3.5.
   * reversed() applies only inside nullsFirst, so the nulls stay at the front.
   */
  private static Comparator<AggregatedStatisticsNode.Snapshot> getRootsComparator(Function<FullSnapshot,
      DoubleStatistics.Snapshot> statExtractor)
  {
    Function<AggregatedStatisticsNode.Snapshot, AggregatedStatisticsNode.TimeSnapshot> calculateNode =
      s -> s.getTimeSnapshot().getNestedParts().get("calculate");
    Function<AggregatedStatisticsNode.TimeSnapshot, DoubleStatistics.Snapshot> totalTime =
      s -> statExtractor.apply(s.getTotalTime());
    return Comparator.comparing(calculateNode, Comparator.nullsFirst(
      Comparator.comparing(totalTime,
        Comparator.nullsFirst(Comparator.comparing(DoubleStatistics.Snapshot::getAverage).reversed()))));
  }

  @Nullable
  private static NodeInfo buildNodeInfo(String name, DoubleStatistics.FullSnapshot stat,
      Function<FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    // The extractor may yield null for a view with no data; buildLeaf then returns null and the
    // caller omits the entry.
    DoubleStatistics.Snapshot doubleStat = statExtractor.apply(stat);
    return buildLeaf(name, doubleStat);
  }

  @Nullable
  private static NodeInfo buildNodeInfo(String name, RatioCounter.FullSnapshot stat,
      Function<RatioCounter.FullSnapshot, RatioCounter.Snapshot> statExtractor)
  {
    RatioCounter.Snapshot ratioStat = statExtractor.apply(stat);
    return buildLeaf(name, ratioStat);
  }

  @Nullable
  private static NodeInfo buildNodeInfo(String name, AggregatedStatisticsNode.Snapshot stat,
      Function<FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    // A root node holds its total-time subtree followed by its counters. The whole root is dropped
    // only when both are absent.
    NodeInfo timeNode = buildTimeNodeInfo("total time", stat.getTimeSnapshot(), statExtractor);
    List<NodeInfo> counterNodes = new ArrayList<>();
    collectCountersNodeInfos(counterNodes, stat, statExtractor);
    if (timeNode == null && counterNodes.isEmpty()) {
      return null;
    }
    List<NodeInfo> rootChildren = new ArrayList<>();
    rootChildren.add(timeNode);
    rootChildren.addAll(counterNodes);
    return NodeInfo.branch(name, rootChildren);
  }

  /**
   * Recurses through nested parts. Under each label come the "norm by <key>" leaves first, then
   * the nested subtrees, and children without data are filtered out.
   */
  @Nullable
  private static NodeInfo buildTimeNodeInfo(String name, AggregatedStatisticsNode.TimeSnapshot stat,
      Function<FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    DoubleStatistics.Snapshot totalTime = statExtractor.apply(stat.getTotalTime());
    String timeRoot = totalTime != null ? buildStatString(name, totalTime) : null;

    Stream<NodeInfo> normalizedTimes = stat.getNormalizedTime().entrySet().stream()
      .map(e -> buildLeaf("norm by " + e.getKey(), statExtractor.apply(e.getValue())));
    Stream<NodeInfo> innerTimes = stat.getNestedParts().entrySet().stream()
      .map(e -> buildTimeNodeInfo(e.getKey(), e.getValue(), statExtractor));
    List<NodeInfo> timeChildren = Stream.concat(normalizedTimes, innerTimes)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    // Nothing to show at this level or below, so the parent skips this part entirely.
    if (timeRoot == null && timeChildren.isEmpty()) {
      return null;
    }

    // Children exist but this level's own total is missing, so the label still shows the part's
    // name, marked unknown.
    if (timeRoot == null) {
      timeRoot = name + "; unknown";
    }

    if (timeChildren.isEmpty()) {
      return NodeInfo.leaf(timeRoot);
    }

    return NodeInfo.branch(timeRoot, timeChildren);
  }

  private static void collectCountersNodeInfos(
      List<NodeInfo> resultCounters, AggregatedStatisticsNode.Snapshot stat,
      Function<DoubleStatistics.FullSnapshot, DoubleStatistics.Snapshot> statExtractor)
  {
    stat.getCounters().entrySet().stream()
      .map(e -> buildNodeInfo(e.getKey(), e.getValue(), statExtractor))
      .filter(Objects::nonNull)
      .forEach(resultCounters::add);
  }

  @Nullable
  private static NodeInfo buildLeaf(String name, @Nullable DoubleStatistics.Snapshot stat) {
    if (stat == null) {
      return null;
    }
    return NodeInfo.leaf(buildStatString(name, stat));
  }

  /**
   * String.format uses the default locale, so the decimal separator can vary. Example: name
   * "calc", avg 1.5, min 0, max 3, count 4 gives "calc; 1.50 (min: 0.00; max: 3.00); events: 4".
   */
  private static String buildStatString(String name, DoubleStatistics.Snapshot stat) {
    return String.format(
      "%s; %.2f (min: %.2f; max: %.2f); events: %d",
      name, stat.getAverage(), stat.getMin(), stat.getMax(), stat.getCount()
    );
  }

  /**
   * The line shows the true-to-all ratio followed by both named counts and the total. For example,
   * a 0.25 ratio with 1 of 4 values true prints "0.25", then "<trueName>: 1", "<falseName>: 3" and
   * "total: 4".
   */
  @Nullable
  private static NodeInfo buildLeaf(String name, @Nullable RatioCounter.Snapshot stat) {
    if (stat == null) {
      return null;
    }
    return NodeInfo.leaf(
      String.format(
        "%s; %.2f; %s: %d; %s: %d; total: %d",
        name, stat.getTrueToAllRatio(),
        stat.getTrueValuesName(), stat.getTrueValues(),
        stat.getFalseValuesName(), stat.getFalseValues(),
        stat.getAll()
      )
    );
  }

  /**
   * Each breakage record collapses into one leaf line with its count, first and last report times,
   * and the context of the last report.
   */
  private static NodeInfo buildBrokenAttribute(AttributeBreakageStats.Snapshot stats) {
    return NodeInfo.leaf(
      String.format(
        "%s; count: %d; first: %s; last: %s; lastUser: %s; lastForest: %s; lastRow: %d; lastItem: %s",
        stats.getSpec(),
        stats.getBreakageCount(),
        DATE_FORMATTER.format(stats.getFirstReportTime()),
        DATE_FORMATTER.format(stats.getLastReportTime()),
        stats.getLastUserKey(),
        stats.getLastForestSpec(),
        stats.getLastRowId(),
        stats.getLastItemId()
      )
    );
  }

  /**
   * Immutable holder returned by dump. The historical and total stats are null when no snapshots
   * existed. The cache info is null when it was skipped or no cache manager was present.
   */
  public static class DetailedAttributeInfo {
    @Nullable
    private final List<NodeInfo> myHistoricalStat;
    @Nullable
    private final NodeInfo myTotalStat;
    @Nullable
    private final List<NodeInfo> myBrokenAttributes;
    @Nullable
    private final NodeInfo myCacheInfo;

    public DetailedAttributeInfo(@Nullable List<NodeInfo> historicalStat, @Nullable NodeInfo totalStat,
        @Nullable List<NodeInfo> brokenAttributes, @Nullable NodeInfo cacheInfo)
    {
      myHistoricalStat = historicalStat;
      myTotalStat = totalStat;
      myBrokenAttributes = brokenAttributes;
      myCacheInfo = cacheInfo;
    }

    @Nullable
    public List<NodeInfo> getHistoricalStat() {
      return myHistoricalStat;
    }

    @Nullable
    public NodeInfo getTotalStat() {
      return myTotalStat;
    }

    @Nullable
    public List<NodeInfo> getBrokenAttributes() {
      return myBrokenAttributes;
    }

    @Nullable
    public NodeInfo getCacheInfo() {
      return myCacheInfo;
    }
  }
}
