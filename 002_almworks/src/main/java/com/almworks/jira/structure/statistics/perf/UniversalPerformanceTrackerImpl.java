package com.almworks.jira.structure.statistics.perf;

import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.perfstats.CircularBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counters of the current period in concurrent maps; frames nest per thread. A ping closes the
 * period: its statistics become a snapshot (the last {@code snapshotCount} are kept) and the
 * counters start again from zero.
 */
public class UniversalPerformanceTrackerImpl implements UniversalPerformanceTracker {
  private final StructureStatisticsManager myStatisticsManager;
  private final CircularBuffer<PerformanceSnapshot> mySnapshots;
  private final ThreadLocal<Frame> myCurrentFrame = new ThreadLocal<>();
  private volatile Period myPeriod = new Period();

  public UniversalPerformanceTrackerImpl(StructureStatisticsManager statisticsManager, int snapshotCount) {
    myStatisticsManager = statisticsManager;
    mySnapshots = new CircularBuffer<>(snapshotCount);
  }

  @Override
  public void count(@NotNull Enum<?> event) {
    count(event, 1);
  }

  @Override
  public void count(@NotNull Enum<?> event, int count) {
    myPeriod.add(myPeriod.myCounts, event.name(), count);
  }

  @Override
  public void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value) {
    myPeriod.add(myPeriod.myRatios, prefix + (value ? trueValue : falseValue), 1);
  }

  @NotNull
  @Override
  public TrackerFrame frame(@NotNull String name, @Nullable Consumer<TrackerFrame> onClose) {
    Frame parent = myCurrentFrame.get();
    Frame frame = new Frame(name, parent, onClose);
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
    Period period = myPeriod;
    myPeriod = new Period();
    mySnapshots.add(new PerformanceSnapshot(System.currentTimeMillis(), snapshot(period.myCounts), snapshot(period.myRatios),
      snapshot(period.myFrameCounts), snapshot(period.myFrameTimes)));
    return true;
  }

  private static Map<String, Long> snapshot(Map<String, AtomicLong> counters) {
    Map<String, Long> result = new LinkedHashMap<>();
    counters.forEach((name, value) -> result.put(name, value.get()));
    return result;
  }

  private static final class Period {
    final ConcurrentMap<String, AtomicLong> myCounts = new ConcurrentHashMap<>();
    final ConcurrentMap<String, AtomicLong> myRatios = new ConcurrentHashMap<>();
    final ConcurrentMap<String, AtomicLong> myFrameCounts = new ConcurrentHashMap<>();
    final ConcurrentMap<String, AtomicLong> myFrameTimes = new ConcurrentHashMap<>();

    void add(ConcurrentMap<String, AtomicLong> counters, String name, long value) {
      counters.computeIfAbsent(name, n -> new AtomicLong()).addAndGet(value);
    }
  }

  private final class Frame implements TrackerFrame, TimeInfo {
    private final String myName;
    @Nullable private final Frame myParent;
    @Nullable private final Consumer<TrackerFrame> myOnClose;
    private final long myStartTime = System.currentTimeMillis();
    private final long myStartNanos = System.nanoTime();
    private final List<TrackerFrame> myNested = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> myCounters = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Long> myPartTimes = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Long> myUnits = new HashMap<>();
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
      return (end - myStartNanos) / 1_000_000L;
    }

    @NotNull
    @Override
    public Map<String, Long> getPartTimes() {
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
      for (int i = 2; myPartTimes.containsKey(unique); i++) {
        unique = name + "#" + i;
      }
      myPartTimes.putIfAbsent(unique, 0L);
      return new Part(unique);
    }

    @Override
    public void close() {
      if (myEndNanos != 0) return;
      myEndNanos = System.nanoTime();
      if (myCurrentFrame.get() == this) {
        if (myParent != null) myCurrentFrame.set(myParent);
        else myCurrentFrame.remove();
      }
      Period period = myPeriod;
      period.add(period.myFrameCounts, myName, 1);
      period.add(period.myFrameTimes, myName, getTotalTime());
      synchronized (this) {
        myUnits.forEach((unit, count) -> period.add(period.myCounts, myName + " per " + unit, count));
      }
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
        Frame.this.normalizeBy(myPartName + ":" + name, count);
      }

      @Override
      public void close() {
        myPartTimes.merge(myPartName, (System.nanoTime() - myPartStart) / 1_000_000L, Long::sum);
      }
    }
  }
}
