package com.almworks.jira.structure.statistics.perf;

import com.almworks.jira.structure.api.pinger.Pinger;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Counts events and times requests ("frames", nested per thread, with their named parts and
 * counters); each ping closes a period and keeps its statistics (the period's and the totals) as a
 * {@link PerformanceSnapshot}.
 */
public interface UniversalPerformanceTracker extends Pinger.Pingable {
  /**
   * Same as counting an amount of 1.
   */
  void count(@NotNull PerformanceEvent event);

  /** Counts an amount of the event (kept in the event's bin that holds it). */
  void count(@NotNull PerformanceEvent event, int count);

  /** Counts how often a condition held, under {@code prefix + trueValue} or {@code prefix + falseValue}. */
  void globalRatio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value);

  /**
   * Starts timing a request; inside another frame of the same thread it is a nested frame of that
   * one. Closing it ends it and calls onClose (if any) with it.
   */
  @NotNull
  TrackerFrame frame(@NotNull String name, @Nullable Consumer<TrackerFrame> onClose);

  /** The statistics of the last periods, the oldest first. */
  @NotNull
  List<PerformanceSnapshot> getLastSnapshots();

  /**
   * Meant for try-with-resources. A frame stays the thread's current frame until it closes, so
   * frames should close in the reverse order they were opened.
   */
  interface TrackerFrame extends AutoCloseable {
    @NotNull
    String getName();

    /** Start, in milliseconds since the epoch. */
    long getStartTime();

    @NotNull
    TimeInfo getTimeInfo();

    @NotNull
    Map<String, Long> getCounters();

    @NotNull
    List<TrackerFrame> getNestedFrames();

    /**
     * Replaces the counter's value; addTotal instead adds to it, starting from zero.
     */
    void setTotal(@NotNull String name, long value);

    void addTotal(@NotNull String name, long value);

    /** The frame's times are also counted per unit ({@code count} units of the name, e.g. rows). */
    void normalizeBy(@NotNull String name, long count);

    /**
     * Adds 1 to the frame's counter named prefix + trueValue or prefix + falseValue. Unlike
     * globalRatio, it is kept with this frame's counters.
     */
    void ratio(@NotNull String prefix, @NotNull String trueValue, @NotNull String falseValue, boolean value);

    /** Times a part of the frame; a part measured again adds to the same part. */
    @NotNull
    TrackerFramePart measurePart(@NotNull String name);

    /** Times a part of the frame that is measured once; measured again, it is counted under a new name. */
    @NotNull
    TrackerFramePart measureUniquePart(@NotNull String name);

    /**
     * Declared without a checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
  }

  interface TrackerFramePart extends AutoCloseable {
    /**
     * Units of this part only; a name given again adds to the earlier count.
     */
    void normalizeBy(@NotNull String name, long count);

    @Override
    void close();
  }

  interface TimeInfo {
    /** Milliseconds from the start to the end of the frame (to now while it is open). */
    long getTotalTime();

    /** Milliseconds of each measured part. */
    @NotNull
    Map<String, Long> getPartTimes();
  }
}
