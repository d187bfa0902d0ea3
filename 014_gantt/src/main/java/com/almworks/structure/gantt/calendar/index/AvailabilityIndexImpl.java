package com.almworks.structure.gantt.calendar.index;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.calendar.CalendarUtils;
import com.almworks.structure.gantt.resources.AvailabilityEntry;
import com.almworks.structure.gantt.resources.ResourceAvailability;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A resource's capacity over time laid over a work calendar index. The availability's entries give the
 * capacity (in percent) for periods of whole days, from {@code fromDateId} to {@code toDateId} included,
 * in the resource's zone; the default capacity holds elsewhere (100% when not set). Each capacity is
 * capped by {@code maxCapacity}.
 */
public class AvailabilityIndexImpl implements AvailabilityIndex {
  private final WorkCalendarIndex myCalendarIndex;
  @Nullable
  private final ItemIdentity myResourceItemId;
  private final double myMaxCapacity;
  /** The end (exclusive) of each stretch of equal capacity mapped to that capacity; the last ends at Long.MAX_VALUE. */
  private final NavigableMap<Long, Double> myTimeline = new TreeMap<>();

  public AvailabilityIndexImpl(@NotNull WorkCalendarIndex calendarIndex, @NotNull ResourceAvailability availability,
    @NotNull ZoneId zone, @Nullable ItemIdentity resourceItemId, double maxCapacity)
  {
    myCalendarIndex = calendarIndex;
    myResourceItemId = resourceItemId;
    myMaxCapacity = maxCapacity;
    // Percents until capacity() divides by 100: a missing default is 100, i.e. 1.0 before the cap.
    double defaultCapacity = capacity(availability.getDefaultCapacity() == null ? 100 : availability.getDefaultCapacity());
    // Sorted by start so that the covered mark only moves forward.
    List<AvailabilityEntry> entries = availability.getEntries().stream()
      .sorted(Comparator.comparingInt(AvailabilityEntry::getFromDateId)).collect(Collectors.toList());
    // The end of what the timeline covers so far. An entry that overlaps an earlier one starts
    // where that one ended, so the earlier entry keeps the overlap.
    long covered = Long.MIN_VALUE;
    for (AvailabilityEntry entry : entries) {
      LocalDate from = CalendarUtils.toLocalDate(entry.getFromDateId());
      LocalDate to = CalendarUtils.toLocalDate(entry.getToDateId());
      // An entry with a date id that gives no date is skipped.
      if (from == null || to == null) continue;
      long start = Math.max(from.atStartOfDay(zone).toInstant().toEpochMilli(), covered);
      // The start of the day after toDateId, so the last day counts in full (23 or 25 hours on a
      // clock-change day).
      long finish = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
      // Skips entries lying wholly inside what is covered, and entries that end before they begin.
      if (finish <= start) continue;
      // A gap before the entry takes the default capacity, keyed by its end, which is the entry's
      // start.
      if (start > covered) myTimeline.put(start, defaultCapacity);
      myTimeline.put(finish, capacity(entry.getPercents()));
      covered = finish;
    }
    myTimeline.put(Long.MAX_VALUE, defaultCapacity);
  }

  private double capacity(int percents) {
    // Capped: 150 percent with a max of 1.0 gives 1.0, and 50 percent gives 0.5.
    return Math.min(percents / 100d, myMaxCapacity);
  }

  @Override
  public double getCapacityAt(long timestamp) {
    // Keys are exclusive ends, so a moment equal to a key belongs to the next stretch.
    Map.Entry<Long, Double> entry = myTimeline.higherEntry(timestamp);
    return entry == null ? myTimeline.lastEntry().getValue() : entry.getValue();
  }

  @Override
  public long getWork(long from, long until) {
    long work = 0;
    long cursor = from;
    // Each stretch ending after from is clipped to [cursor, until). Working time is weighed by
    // capacity and rounded per stretch, e.g. 8h at 0.5 adds 4h.
    for (Map.Entry<Long, Double> entry : myTimeline.tailMap(from, false).entrySet()) {
      if (cursor >= until) break;
      long end = Math.min(entry.getKey(), until);
      if (entry.getValue() > 0) {
        work += Math.round(myCalendarIndex.diff(cursor, end).toMillis() * entry.getValue());
      }
      cursor = end;
    }
    return work;
  }

  @Override
  public NavigableMap<Long, Double> getCapacityTimeline() {
    return Collections.unmodifiableNavigableMap(myTimeline);
  }

  @Override
  public String toString() {
    return "availability(" + myResourceItemId + ", " + myTimeline + ")";
  }
}
