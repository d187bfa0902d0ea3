package com.almworks.jira.structure.statistics.perf;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The statistics of the timed requests of one name: their total time, their time per unit of what they processed
 * (e.g. per row), the times of their named parts (nested the same way) and their counters, for the current window
 * (since the last {@link #takeSnapshot()}) and in total.
 */
public class AggregatedStatisticsNode {
  /**
   * Time of the whole request. Its parts go one level deep only: a part's node never gets nested
   * parts of its own, because add on a part node fills no nested map.
   */
  private final TimeNode myTime = new TimeNode();
  /**
   * Insertion order is kept, so snapshots list counters in the order they were first seen.
   */
  private final Map<String, DoubleStatistics> myCounters = new LinkedHashMap<>();

  /**
   * Adds one finished request.
   *
   * @param units the units the request's time is normalized by, with their counts
   * @param partTimes the times of the request's parts
   * @param partUnits for each part, the units its time is normalized by
   */
  public synchronized void add(long totalTime, @NotNull Map<String, Long> units, @NotNull Map<String, Long> partTimes,
    @NotNull Map<String, Map<String, Long>> partUnits, @NotNull Map<String, Long> counters)
  {
    myTime.add(totalTime, units);
    // A part with no units entry gets an empty map, so its time is recorded with no per-unit
    // statistics.
    partTimes.forEach((part, time) ->
      myTime.myNestedParts.computeIfAbsent(part, p -> new TimeNode()).add(time, partUnits.getOrDefault(part, Collections.emptyMap())));
    // Each counter value is one sample, so the statistics are per request (count, average, min,
    // max), not a running sum.
    counters.forEach((name, value) -> myCounters.computeIfAbsent(name, n -> new DoubleStatistics()).add(value));
  }

  /** The window's and the total statistics; the window starts again empty. */
  @NotNull
  public synchronized Snapshot takeSnapshot() {
    // Runs under the node's lock, so no add lands between the snapshots of the time tree and of
    // the counters.
    Map<String, DoubleStatistics.FullSnapshot> counters = new LinkedHashMap<>();
    myCounters.forEach((name, stat) -> counters.put(name, stat.takeSnapshot()));
    return new Snapshot(myTime.takeSnapshot(), counters);
  }

  private static class TimeNode {
    final DoubleStatistics myTotalTime = new DoubleStatistics();
    final Map<String, DoubleStatistics> myNormalizedTime = new LinkedHashMap<>();
    final Map<String, TimeNode> myNestedParts = new LinkedHashMap<>();

    /**
     * Called only under the lock of the owning AggregatedStatisticsNode.
     */
    void add(long time, Map<String, Long> units) {
      myTotalTime.add(time);
      units.forEach((unit, count) -> {
        // Counts of zero or below are skipped to avoid a division by zero; that unit gets no
        // sample for this request. Example: 300 ms over 100 rows adds 3.0 to the "rows"
        // statistics.
        if (count > 0) myNormalizedTime.computeIfAbsent(unit, u -> new DoubleStatistics()).add((double) time / count);
      });
    }

    /**
     * Takes and resets the window of every statistic in this subtree; the totals keep growing.
     */
    TimeSnapshot takeSnapshot() {
      Map<String, DoubleStatistics.FullSnapshot> normalized = new LinkedHashMap<>();
      myNormalizedTime.forEach((unit, stat) -> normalized.put(unit, stat.takeSnapshot()));
      Map<String, TimeSnapshot> nested = new LinkedHashMap<>();
      myNestedParts.forEach((part, node) -> nested.put(part, node.takeSnapshot()));
      return new TimeSnapshot(myTotalTime.takeSnapshot(), normalized, nested);
    }
  }

  public static class Snapshot {
    private final TimeSnapshot myTimeSnapshot;
    private final Map<String, DoubleStatistics.FullSnapshot> myCounters;

    public Snapshot(TimeSnapshot timeSnapshot, Map<String, DoubleStatistics.FullSnapshot> counters) {
      myTimeSnapshot = timeSnapshot;
      myCounters = counters;
    }

    @NotNull
    public TimeSnapshot getTimeSnapshot() {
      return myTimeSnapshot;
    }

    @NotNull
    public Map<String, DoubleStatistics.FullSnapshot> getCounters() {
      return myCounters;
    }
  }

  /** Times in milliseconds: the total, per unit, and of the nested parts. */
  public static class TimeSnapshot {
    private final DoubleStatistics.FullSnapshot myTotalTime;
    private final Map<String, DoubleStatistics.FullSnapshot> myNormalizedTime;
    private final Map<String, TimeSnapshot> myNestedParts;

    public TimeSnapshot(DoubleStatistics.FullSnapshot totalTime, Map<String, DoubleStatistics.FullSnapshot> normalizedTime,
      Map<String, TimeSnapshot> nestedParts)
    {
      myTotalTime = totalTime;
      myNormalizedTime = normalizedTime;
      myNestedParts = nestedParts;
    }

    @NotNull
    public DoubleStatistics.FullSnapshot getTotalTime() {
      return myTotalTime;
    }

    @NotNull
    public Map<String, DoubleStatistics.FullSnapshot> getNormalizedTime() {
      return myNormalizedTime;
    }

    @NotNull
    public Map<String, TimeSnapshot> getNestedParts() {
      return myNestedParts;
    }
  }
}
