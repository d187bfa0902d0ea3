package com.almworks.jira.structure.statistics.perf;

import com.almworks.jira.structure.statistics.BinUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.perfstats.CircularBuffer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Statistics of the events, conditions and closed frames (by frame name) in concurrent maps; frames
 * nest per thread. A ping closes the period: its statistics and the totals become a snapshot (the last
 * {@code snapshotCount} are kept) and the period's start again from zero.
 */
public class UniversalPerformanceTrackerImpl implements UniversalPerformanceTracker {
  private final StructureStatisticsManager myStatisticsManager;
  private final CircularBuffer<PerformanceSnapshot> mySnapshots;
  /**
   * Each thread's innermost open frame; a new frame on that thread nests under it.
   */
  private final ThreadLocal<Frame> myCurrentFrame = new ThreadLocal<>();
  /**
   * One array of bins per event. Its length is fixed by the event's bins at the first count.
   */
  private final ConcurrentMap<PerformanceEvent, DoubleStatistics[]> myCounts = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, RatioCounter> myRatios = new ConcurrentHashMap<>();
  private final ConcurrentMap<String, AggregatedStatisticsNode> myRootNodes = new ConcurrentHashMap<>();

  public UniversalPerformanceTrackerImpl(StructureStatisticsManager statisticsManager, int snapshotCount) {
    myStatisticsManager = statisticsManager;
    mySnapshots = new CircularBuffer<>(snapshotCount);
  }

  @Override
  public void count(@NotNull PerformanceEvent event) {
    count(event, 1);
  }

  @Override
  public void count(@NotNull PerformanceEvent event, int count) {
    // computeIfAbsent creates the whole array at once, so concurrent first counts of an event
    // share one array.
    DoubleStatistics[] bins = myCounts.computeIfAbsent(event, e -> {
      DoubleStatistics[] r = new DoubleStatistics[BinUtil.getBinArrayLength(e.getBins())];
      for (int i = 0; i < r.length; i++) r[i] = new DoubleStatistics();
      return r;
    });
    // The amount itself picks its bin and is added there as one sample.
    bins[BinUtil.findBinIndex(count, event.getBins())].add(count);
  }

  @Override
  public void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value) {
    // The first call for a prefix fixes the true and false names; names passed later for the same
    // prefix are ignored.
    myRatios.computeIfAbsent(prefix, p -> new RatioCounter(trueValue, falseValue)).count(value);
  }

  @NotNull
  @Override
  public TrackerFrame frame(@NotNull String name, @Nullable Consumer<TrackerFrame> onClose) {
    Frame parent = myCurrentFrame.get();
    Frame frame = new Frame(name, parent, onClose);
    // The parent records the nested frame as soon as it opens, not when it closes.
    if (parent != null) parent.myNested.add(frame);
    myCurrentFrame.set(frame);
    return frame;
  }

  @NotNull
  @Override
  public List<PerformanceSnapshot> getLastSnapshots() {
    return mySnapshots.getElements();
  }

  @Override
  public boolean ping(long nanoTime) {
    // Each entry is snapshotted in turn, not all at once. A count arriving during the ping lands
    // in this period or the next, not in both.
    Map<PerformanceEvent, List<DoubleStatistics.FullSnapshot>> counts = new LinkedHashMap<>();
    myCounts.forEach((event, bins) -> {
      List<DoubleStatistics.FullSnapshot> list = new ArrayList<>(bins.length);
      for (DoubleStatistics bin : bins) list.add(bin.takeSnapshot());
      counts.put(event, list);
    });
    Map<String, RatioCounter.FullSnapshot> ratios = new LinkedHashMap<>();
    myRatios.forEach((name, ratio) -> ratios.put(name, ratio.takeSnapshot()));
    Map<String, AggregatedStatisticsNode.Snapshot> roots = new LinkedHashMap<>();
    myRootNodes.forEach((name, node) -> roots.put(name, node.takeSnapshot()));
    // The buffer keeps only the last snapshotCount snapshots.
    mySnapshots.add(new PerformanceSnapshot(LocalDateTime.now(), counts, ratios, roots));
    return true;
  }

  private final class Frame implements TrackerFrame, TimeInfo {
    private final String myName;
    @Nullable private final Frame myParent;
    @Nullable private final Consumer<TrackerFrame> myOnClose;
    /**
     * Wall clock for the reported start; durations use the nano clock, which wall-clock changes do
     * not move.
     */
    private final long myStartTime = System.currentTimeMillis();
    private final long myStartNanos = System.nanoTime();
    private final List<TrackerFrame> myNested = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> myCounters = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Long> myPartTimes = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The unit maps are plain maps, touched only under the frame's lock.
     */
    private final Map<String, Long> myUnits = new HashMap<>();
    private final Map<String, Map<String, Long>> myPartUnits = new HashMap<>();
    /**
     * Zero means the frame is still open; volatile so a close is seen by other threads.
     */
    private volatile long myEndNanos;

    Frame(String name, @Nullable Frame parent, @Nullable Consumer<TrackerFrame> onClose) {
      myName = name;
      myParent = parent;
      myOnClose = onClose;
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    @Override
    public long getStartTime() {
      return myStartTime;
    }

    @NotNull
    @Override
    public TimeInfo getTimeInfo() {
      return this;
    }

    @Override
    public long getTotalTime() {
      long end = myEndNanos != 0 ? myEndNanos : System.nanoTime();
      // Integer division truncates: 1,999,999 ns counts as 1 ms.
      return (end - myStartNanos) / 1_000_000L;
    }

    @NotNull
    @Override
    public Map<String, Long> getPartTimes() {
      // A copy, so callers can iterate while parts are still closing.
      return new LinkedHashMap<>(myPartTimes);
    }

    @NotNull
    @Override
    public Map<String, Long> getCounters() {
      return new LinkedHashMap<>(myCounters);
    }

    @NotNull
    @Override
    public List<TrackerFrame> getNestedFrames() {
      return new ArrayList<>(myNested);
    }

    @Override
    public void setTotal(@NotNull String name, long value) {
      myCounters.put(name, value);
    }

    @Override
    public void addTotal(@NotNull String name, long value) {
      myCounters.merge(name, value, Long::sum);
    }

    @Override
    public synchronized void normalizeBy(@NotNull String name, long count) {
      myUnits.merge(name, count, Long::sum);
    }

    @Override
    public void ratio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value) {
      // Example: prefix "cache.", "hit", "miss" and true add 1 to the counter "cache.hit".
      addTotal(prefix + (value ? trueValue : falseValue), 1);
    }

    @NotNull
    @Override
    public TrackerFramePart measurePart(@NotNull String name) {
      return new Part(name);
    }

    @NotNull
    @Override
    public TrackerFramePart measureUniquePart(@NotNull String name) {
      String unique = name;
      // The first measurement keeps the plain name, later ones get "#2", "#3"... Example: "load",
      // then "load#2".
      for (int i = 2; myPartTimes.containsKey(unique); i++) {
        unique = name + "#" + i;
      }
      // Reserves the name right away, so a second call before this part closes picks a new name.
      myPartTimes.putIfAbsent(unique, 0L);
      return new Part(unique);
    }

    @Override
    public void close() {
      // A second close does nothing, so the frame is counted once and onClose runs once.
      if (myEndNanos != 0) return;
      myEndNanos = System.nanoTime();
      // The parent is restored only if this frame is still the current one. A frame closed on
      // another thread leaves that thread's current frame unchanged.
      if (myCurrentFrame.get() == this) {
        if (myParent != null) myCurrentFrame.set(myParent);
        else myCurrentFrame.remove();
      }
      // The lock keeps the unit maps from changing while they are added. Nested frames are also
      // added under their own name, so the roots hold every frame name, not only top-level ones.
      synchronized (this) {
        myRootNodes.computeIfAbsent(myName, n -> new AggregatedStatisticsNode())
          .add(getTotalTime(), myUnits, getPartTimes(), myPartUnits, getCounters());
      }
      // Runs after the end time is fixed and the statistics are recorded, so getTotalTime is final
      // inside onClose.
      if (myOnClose != null) myOnClose.accept(this);
    }

    @Override
    public String toString() {
      return myName + " " + getTotalTime() + "ms " + myCounters;
    }

    private final class Part implements TrackerFramePart {
      private final String myPartName;
      private final long myPartStart = System.nanoTime();

      Part(String name) {
        myPartName = name;
      }

      @Override
      public void normalizeBy(@NotNull String name, long count) {
        synchronized (Frame.this) {
          myPartUnits.computeIfAbsent(myPartName, p -> new HashMap<>()).merge(name, count, Long::sum);
        }
      }

      @Override
      public void close() {
        // Adds to the earlier time of a part of the same name; each measurement is truncated to
        // whole milliseconds.
        myPartTimes.merge(myPartName, (System.nanoTime() - myPartStart) / 1_000_000L, Long::sum);
      }
    }
  }
}
