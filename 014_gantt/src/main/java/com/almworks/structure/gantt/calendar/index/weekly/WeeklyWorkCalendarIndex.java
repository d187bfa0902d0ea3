/*
 * Indexes the working time of a calendar made of a weekly schedule plus per-date exceptions, so
 * that the work between two instants, and the instant at which a span of work ends, are found by
 * binary search over precomputed segments. The constructor widens the requested window to whole
 * Monday-to-Sunday weeks and resolves the seven weekday schedules. It then builds an ordered list
 * of segments: weekly stretches between exception days, and one segment for each exception day
 * that has ranges. Each segment holds the work accumulated from the window start through its own
 * end. getDiff and the scheduling methods search this list, and when a query falls outside the
 * window they grow it first, either by recomputing only the tail or by rebuilding everything. The
 * segment list, the window bounds and the last-query bounds are therefore mutable state that
 * queries change.
 */
package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.CustomDaySchedule;
import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.EmptyWorkCalendarException;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.WeekDaySchedule;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.WorkCalendarIteratingException;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.calendar.index.ScheduleExceptionSeverity;
import com.almworks.structure.gantt.calendar.index.TaskEdge;
import com.almworks.structure.gantt.calendar.index.WorkCalendarIndex;
import com.almworks.structure.gantt.graph.Direction;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Queries are not read-only: diff, getDiff, scheduleForward and scheduleBackwards may clear, trim
 * or extend mySegments and move myStart and myFinish before they answer.
 */
public class WeeklyWorkCalendarIndex implements WorkCalendarIndex {
    /**
     * Year bound for the window: checkExpansionNotTooFar rejects a window that starts in year
     * -10000 or earlier, or ends in year 10000 or later.
     */
    private static final int LAST_VALID_YEAR = 10_000;
    /**
     * Caps the day-by-day scans in previousWorking and nextWorking: the estimated year of 365.2425
     * days truncates to 365, and 365 times 10000 gives 3,650,000 days.
     */
    private static final int ITERATION_LIMIT = ((int) ChronoUnit.YEARS.getDuration().toDays()) * LAST_VALID_YEAR;

    /**
     * Multipliers for toSpend in schedule, so backward scheduling subtracts the work from the
     * target cumulative position and forward scheduling adds it.
     */
    private static final int DIRECTION_BACKWARD = -1;
    private static final int DIRECTION_FORWARD = 1;

    private final String myCalendarId;
    private final WorkCalendar mySourceCalendar;
    /**
     * Weekdays whose weekly schedule has no ranges; previousWorking and nextWorking skip them even
     * when an exception for the date has ranges.
     */
    private final Set<DayOfWeek> myExpectedNonWorkingDays = Sets.newHashSet();
    /**
     * Exactly seven entries after calculateSchedules, indexed by DayOfWeek ordinal, so Monday is
     * entry 0 and Sunday is entry 6.
     */
    private final List<DaySchedule<TimeRange>> mySchedules = Lists.newArrayList();
    /**
     * Plain work per weekday, with the same indexing as mySchedules; used to total weekly
     * stretches without walking each day.
     */
    private final long[] myDayDurations;
    private final ZoneId myZoneId;
    /**
     * Exceptions keyed by date and sorted, so head and tail views give the exceptions before or
     * after a date; an entry here overrides the weekly schedule for that date in getSchedule.
     */
    private final NavigableMap<LocalDate, CustomDaySchedule<TimeRange>> myExceptionsSchedules;
    /**
     * Search segments by their from and until edges; both searches need segments in time order
     * with edges that do not decrease.
     */
    private final BinarySearcher myFromSearcher = new BinarySearcher(MetaSegment::getFrom);
    private final BinarySearcher myUntilSearcher = new BinarySearcher(MetaSegment::getUntil);

    /**
     * Segments in time order, weekly stretches between exception days; each cumulative duration
     * includes the work of that segment and of every earlier one, so the work of a run of whole
     * segments is the difference of two cumulative values.
     */
    private final ArrayList<MetaSegment> mySegments = Lists.newArrayList();
    /**
     * Covered window; the constructor aligns it to whole weeks, while rebuild keeps the start it
     * is given and expandExistingForward keeps the finish it is given.
     */
    private ZonedDateTime myStart;
    private ZonedDateTime myFinish;

    /**
     * Bounds of the last getDiff call that went through checkBuilt; a later call inside them skips
     * the window check. Both start at zero and rebuilds do not reset them.
     */
    private long myLastStart;
    private long myLastFinish;

    public WeeklyWorkCalendarIndex(WorkCalendar sourceCalendar, String calendarId, ZonedDateTime start, ZonedDateTime finish) {
        myZoneId = start.getZone();
        myCalendarId = calendarId;
        mySourceCalendar = sourceCalendar;
        // Collectors.toMap throws IllegalStateException if two exceptions share a date; the
        // TreeMap copy puts the exceptions in date order.
        myExceptionsSchedules = new TreeMap<>(
            sourceCalendar.getExceptions().stream().collect(Collectors.toMap(CustomDaySchedule::getDate, Function.identity()))
        );
        calculateSchedules(sourceCalendar.getSchedule());
        // Must run after calculateSchedules, which guarantees the seven entries read here.
        myDayDurations = IntStream.range(0, 7).mapToLong(dow -> IndexUtils.getDayPlainDuration(mySchedules.get(dow))).toArray();

        // Widens the window to whole ISO weeks: a Wednesday 10:00 start becomes Monday 00:00 of
        // that week, and a Thursday finish becomes that week's Sunday at LocalTime.MAX.
        myStart = start.with(DayOfWeek.MONDAY).with(LocalTime.MIN);
        myFinish = finish.with(DayOfWeek.SUNDAY).with(LocalTime.MAX);

        checkNotEmpty(start, finish);
        build();
    }

    /**
     * With no weekly work at all, at least one exception with ranges must fall on a date between
     * start and finish inclusive, otherwise EmptyWorkCalendarException is thrown. In every case a
     * working day must exist after the Monday of the start week, otherwise a ScheduleException is
     * thrown.
     */
    private void checkNotEmpty(ZonedDateTime start, ZonedDateTime finish) {
        ZonedDateTime candidate = start.with(DayOfWeek.MONDAY).with(LocalTime.MIN);
        if (areSchedulesEmpty()) {
            getExceptionsBetween(start, finish).findFirst()
                    .orElseThrow(() -> new EmptyWorkCalendarException(myCalendarId, start, finish));
        }

        nextWorking(candidate).orElseThrow(() -> new ScheduleException(
                "Couldn't find valid start date for calendar: " + myCalendarId + " between " + start + " and " + finish));
    }

    /**
     * Dates of exceptions that have at least one range, with both ends inclusive by local date.
     */
    @NotNull
    private Stream<LocalDate> getExceptionsBetween(@NotNull ZonedDateTime start, @NotNull ZonedDateTime finish) {
        return myExceptionsSchedules
                .tailMap(start.toLocalDate(), true)
                .headMap(finish.toLocalDate(), true)
                .entrySet().stream()
                .filter(entry -> !entry.getValue().getRanges().isEmpty())
                .map(Map.Entry::getKey);
    }


    /**
     * Every weekday starts out empty and is removed once a schedule with ranges names it; the days
     * that remain become expected non-working days. The given schedules then overwrite the empty
     * placeholders, so the sorted map always holds all seven weekdays in Monday-to-Sunday order. A
     * weekday given twice makes Collectors.toMap throw IllegalStateException.
     */
    private void calculateSchedules(@NotNull Collection<WeekDaySchedule<TimeRange>> schedule) {
        Set<DayOfWeek> emptySchedules = Sets.newHashSet(DayOfWeek.values());
        schedule.stream().filter(s -> !s.getSchedule().getRanges().isEmpty()).forEach(s -> emptySchedules.remove(s.getWeekDay()));

        myExpectedNonWorkingDays.addAll(emptySchedules);

        Map<DayOfWeek, DaySchedule<TimeRange>> empty = emptySchedules.stream().collect(Collectors.toMap(
                Function.identity(), k -> DaySchedule.<TimeRange>emptySchedule()));
        Map<DayOfWeek, DaySchedule<TimeRange>> nonEmpty = schedule.stream().collect(Collectors.toMap(WeekDaySchedule::getWeekDay, WeekDaySchedule::getSchedule));

        empty.putAll(nonEmpty);
        empty.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).forEach(mySchedules::add);
    }

    /**
     * Starts the first weekly segment at the first range start of the window's first date, taking
     * an exception for that date into account, or at the window start when that date has no
     * ranges. It then fills mySegments with cumulative work counted from zero, so callers must
     * leave mySegments empty first.
     */
    private void build() {
        ExceptionIterationSupport dateIterator = new ExceptionIterationSupport(myStart.toLocalDate(), myFinish.toLocalDate(), mySchedules, mySourceCalendar, myZoneId);
        LocalDate startDate = myStart.toLocalDate();

        DaySchedule<TimeRange> schedule = getSchedule(startDate);

        ZonedDateTime startDateTime = schedule.getRanges().isEmpty() ?
                myStart : myStart.with(schedule.iterator(Direction.FORWARD).next().getStart());

        long segmentStart = startDateTime.toInstant().toEpochMilli();

        checkExpansionNotTooFar(myStart, myFinish);
        processExceptions(myFinish, startDate, dateIterator, segmentStart, 0);
    }

    /**
     * Walks the exception dates from dateIterator and appends segments. Before each exception it
     * adds the weekly stretch from segmentStart to the end of work on the previous working day,
     * then the exception day itself if that day has ranges. The next weekly stretch starts at the
     * first range of the next working day. A final stretch up to until is closed unless no working
     * day follows the last exception. Any IllegalStateException becomes a WARNING
     * ScheduleException.
     */
    private void processExceptions(ZonedDateTime until, LocalDate startDate, ExceptionIterationSupport dateIterator, long segmentStart, long cumulativeDuration) {
        try {
            LocalDate lastDateSeen = startDate;
            long cumulativeDurationSoFar = cumulativeDuration;
            boolean needToClose = true;
            while (dateIterator.hasNext()) {
                ZonedDateTime exceptionDateTime = dateIterator.next();
                LocalDate exceptionDate = exceptionDateTime.toLocalDate();

                // A weekly stretch is closed on the first pass at the window's start date, or when
                // the exception is at least a day after lastDateSeen. Example: with working
                // exceptions on Tuesday and Wednesday, lastDateSeen becomes Wednesday after
                // Tuesday, the gap is 0 days, and no weekly segment is made between the two. A
                // date before lastDateSeen gives a negative gap and closes nothing.
                if (lastDateSeen.equals(myStart.toLocalDate()) || ChronoUnit.DAYS.between(lastDateSeen, exceptionDate) >= 1) {
                    // Without an earlier working day, the day before the exception is used, with
                    // FULL_DAY when that day has no ranges.
                    LocalDate previousWorking = previousWorking(exceptionDateTime).orElseGet(() -> exceptionDate.minusDays(1));
                    TimeRange lastWorkingTimeRange = workFinish(previousWorking).orElse(TimeRange.FULL_DAY);
                    LocalTime workFinishTime = lastWorkingTimeRange.getFinish();
                    ZonedDateTime lastWorkingDateTime = ZonedDateTime.of(previousWorking, workFinishTime, myZoneId);

                    if (lastWorkingTimeRange.isFullDay()) {
                        lastWorkingDateTime = lastWorkingDateTime.plusDays(1);
                    }
                    // Adds the plain weekly work between lastDateSeen and previousWorking, as
                    // IndexUtils counts it from myDayDurations.
                    cumulativeDurationSoFar += IndexUtils.getDurationBetweenDays(myDayDurations, lastDateSeen, previousWorking);
                    mySegments.add(new WeekMetaSegment(mySchedules, myDayDurations, segmentStart,
                            lastWorkingDateTime.toInstant().toEpochMilli(), cumulativeDurationSoFar, myZoneId));
                }

                Optional<TimeRange> firstWorkingTimeRange = workStart(exceptionDate);
                Optional<TimeRange> lastWorkingTimeRange = workFinish(exceptionDate);
                // Only exception days with ranges get a segment; an exception without ranges adds
                // no work and only splits the weekly stretches around it.
                if (firstWorkingTimeRange.isPresent() && lastWorkingTimeRange.isPresent()) {
                    // Exception days use a zone-aware duration, while weekly stretches use the
                    // plain per-weekday totals.
                    cumulativeDurationSoFar += IndexUtils.getDayZoneAwareDuration(exceptionDate, getSchedule(exceptionDate),
                            myZoneId);
                    ZonedDateTime exceptionStart = ZonedDateTime.of(exceptionDate, firstWorkingTimeRange.get().getStart(), myZoneId);
                    ZonedDateTime exceptionFinish = ZonedDateTime.of(exceptionDate, lastWorkingTimeRange.get().getFinish(), myZoneId);
                    // A full-day exception runs to the next day's midnight, so the segment covers
                    // the whole date.
                    if (firstWorkingTimeRange.get().isFullDay()) {
                        exceptionFinish = exceptionFinish.plusDays(1).with(LocalTime.MIN);
                    }
                    mySegments.add(new ExceptionMetaSegment(exceptionDate, getSchedule(exceptionDate),
                            toMilli(exceptionStart), toMilli(exceptionFinish), cumulativeDurationSoFar, myZoneId));
                }

                Optional<LocalDate> nextWorkingDateOpt = nextWorking(exceptionDateTime);
                // With no working day after this exception the loop stops, and no closing weekly
                // segment is added.
                if (!nextWorkingDateOpt.isPresent()) {
                    needToClose = false;
                    break;
                }
                LocalDate nextWorkingDate = nextWorkingDateOpt.get();
                // nextWorking returns only days that have ranges, either from a non-empty
                // exception or from the weekly schedule, so next() finds one here.
                TimeRange nextTime = getSchedule(nextWorkingDate).getRanges().iterator().next();
                segmentStart = ZonedDateTime.of(nextWorkingDate, nextTime.getStart(), myZoneId).toInstant().toEpochMilli();
                lastDateSeen = nextWorkingDate;
            }

            if (needToClose) {
                // Closing stretch: adds the weekly work from lastDateSeen to the date of until,
                // and ends the segment at until itself.
                cumulativeDurationSoFar += IndexUtils.getDurationBetweenDays(myDayDurations, lastDateSeen, until.toLocalDate());
                mySegments.add(new WeekMetaSegment(mySchedules, myDayDurations, segmentStart,
                        until.toInstant().toEpochMilli(),
                        cumulativeDurationSoFar, myZoneId));
            }
        }
        catch (IllegalStateException e) {
            throw new ScheduleException(getExceptionPrefixInfo() + "Failed to expand timeline index.", ScheduleExceptionSeverity.WARNING, e);
        }
    }

    /**
     * Both expansion paths call this first, so the repeated growth in schedule ends with this
     * WorkCalendarIteratingException once a year limit is crossed.
     */
    private void checkExpansionNotTooFar(ZonedDateTime from, ZonedDateTime until) {
        if (from.getYear() <= -LAST_VALID_YEAR || until.getYear() >= LAST_VALID_YEAR) {
            String message = getExceptionPrefixInfo() + "Expanding index far too wide: [" + from + " : " + until + "]";
            throw new WorkCalendarIteratingException(message, ScheduleExceptionSeverity.WARNING, null);
        }
    }

    /**
     * Discards all segments and builds again from from, which stays unaligned, while the finish is
     * moved to the end of its week's Sunday; this costs a full pass over the window.
     */
    private void rebuild(ZonedDateTime from, ZonedDateTime to) {
        checkExpansionNotTooFar(from, to);

        myStart = from;
        myFinish = to.with(DayOfWeek.SUNDAY).with(LocalTime.MAX);

        mySegments.clear();
        build();
    }

    /**
     * Keeps every segment except the last, recomputes from the start of that last segment up to
     * to, and carries on the cumulative total of the segment before it, or zero when there is
     * none. With no segments it falls back to rebuild. myFinish is set to to without week
     * alignment.
     */
    private void expandExistingForward(ZonedDateTime to) {
        checkExpansionNotTooFar(myStart, to);

        if (mySegments.isEmpty()) {
            rebuild(myStart, to);
            return;
        }

        MetaSegment lastSegment = mySegments.get(mySegments.size() - 1);
        ZonedDateTime start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(lastSegment.getFrom()), myZoneId);
        ExceptionIterationSupport dateIterator = new ExceptionIterationSupport(start.toLocalDate(), to.toLocalDate(), mySchedules,
                mySourceCalendar, myZoneId);

        // The last segment is reopened from its own start date: when that date has ranges the
        // restart point is its first range start, otherwise the exact from instant.
        DaySchedule<TimeRange> schedule = getSchedule(start.toLocalDate());

        ZonedDateTime startDateTime = schedule.getRanges().isEmpty() ?
                start : start.with(schedule.iterator(Direction.FORWARD).next().getStart());

        long segmentStart = startDateTime.toInstant().toEpochMilli();
        // removes last segment
        mySegments.remove(mySegments.size() - 1);

        processExceptions(to, start.toLocalDate(), dateIterator,
                segmentStart, mySegments.size() > 0 ? mySegments.get(mySegments.size() - 1).getCumulativeDuration() : 0);

        myFinish = to;
    }

    // expands index range twice if forward - twice after the finish, twice before the start
    private void expandIndexRangeTwice(int direction) {
        // Span truncated to whole seconds. Forward adds the span after myFinish and keeps the
        // existing segments; backward rebuilds with myStart moved back by the span. Example: a
        // 14-day window grows to about 28 days either way.
        Duration currentDiff = Duration.between(myStart, myFinish).withNanos(0);

        if (direction > 0) {
            expandExistingForward(myFinish.plus(currentDiff));
        }
        else {
            rebuild(myStart.minus(currentDiff), myFinish);
        }
    }

    /**
     * Returns the work between two instants given in either order. The first segment whose until
     * is at or after the earlier instant and the last segment whose from is at or before the later
     * instant bound the range. Example: with segments 0 and 3 as the bounds, cumulative(2) minus
     * cumulative(0) gives the work of segments 1 and 2, and segments 0 and 3 add their partial
     * parts. When both ends fall in one segment, only that segment is asked.
     */
    public long getDiff(long start, long finish) {
        // Only ranges that reach outside the last checked bounds pay for checkBuilt, which may
        // expand or rebuild mySegments.
        if (start < myLastStart || finish > myLastFinish) {
            checkBuilt(start, finish);

            myLastStart = start;
            myLastFinish = finish;
        }

        long startTime = Math.min(start, finish);
        long finishTime = Math.max(start, finish);

        int leftSegmentIndex = myUntilSearcher.lowerBound(startTime);
        int rightSegmentIndex = myFromSearcher.upperBound(finishTime) - 1;

        // An index is out of range when, for example, the earlier instant lies after every
        // segment's until, which makes lowerBound return the list size; this raises a WARNING
        // ScheduleException.
        if (validSegmentIndex(leftSegmentIndex) && validSegmentIndex(rightSegmentIndex)) {
            long result = 0;

            MetaSegment leftSegment = mySegments.get(leftSegmentIndex);
            MetaSegment rightSegment = mySegments.get(rightSegmentIndex);

            if (rightSegmentIndex - leftSegmentIndex > 1) {
                MetaSegment prevRightSegment = mySegments.get(rightSegmentIndex - 1);
                result += prevRightSegment.getCumulativeDuration() - leftSegment.getCumulativeDuration();
            }

            result += leftSegment.durationBetween(startTime, finishTime);

            if (rightSegmentIndex > leftSegmentIndex) {
                result += rightSegment.durationBetween(startTime, finishTime);
            }

            return result;
        }
        else {
            Instant startInstant = Instant.ofEpochMilli(start);
            Instant finishInstant = Instant.ofEpochMilli(finish);
            String message = String.format("Diff [%s, %s]: Unexpected work index state. " +
                    "Segment indexes are invalid: %d, %d", startInstant, finishInstant, leftSegmentIndex, rightSegmentIndex);
            throw new ScheduleException(getExceptionPrefixInfo() + message, ScheduleExceptionSeverity.WARNING, null);
        }
    }

    @Override
    @NotNull
    public Duration diff(long start, long finish) {
        // Wraps getDiff's milliseconds and has the same expansion side effects.
        return Duration.ofMillis(getDiff(start, finish));
    }

    private boolean validSegmentIndex(int index) {
        return 0 <= index && index < mySegments.size();
    }

    private void checkBuilt(long start, long finish) {
        // Converts epoch milliseconds into the index zone before comparing them with the window.
        checkBuilt(fromMilli(start), fromMilli(finish));
    }

    /**
     * Grows the window by half its current span past whichever end the query exceeds. The tail
     * recompute is used only when start is after myStart; a start at or before myStart forces a
     * full rebuild, which also pushes the finish half a span out. Example: a 28-day window and a
     * finish 3 days past myFinish give a new finish 17 days past myFinish.
     */
    private void checkBuilt(ZonedDateTime start, ZonedDateTime finish) {
        if (start.isBefore(myStart) || finish.isAfter(myFinish)) {
            Duration duration = Duration.ofSeconds(Duration.between(myStart, myFinish).getSeconds() / 2);
            ZonedDateTime expandFinish = finish.isBefore(myFinish) ? myFinish.plus(duration) : finish.plus(duration);
            ZonedDateTime expandStart = start.isBefore(myStart) ? start.minus(duration) : myStart.minus(duration);

            if (start.isAfter(myStart) && finish.isAfter(myFinish)) {
                expandExistingForward(expandFinish);
            }
            else {
                rebuild(expandStart, expandFinish);
            }
        }
    }

    @Override
    public ZonedDateTime scheduleForward(long time, long toSpend, TaskEdge taskEdge, @NotNull AvailabilityIndex availabilityIndex) {
        // Forward scheduling measures from a segment's from edge and starts from no whole-segment
        // work.
        return schedule(time, toSpend, taskEdge, DIRECTION_FORWARD, MetaSegment::getFrom, segment -> 0, availabilityIndex);
    }

    @Override
    public ZonedDateTime scheduleBackwards(long time, long toSpend, TaskEdge taskEdge, @NotNull AvailabilityIndex availabilityIndex) {
        // Backward scheduling measures from a segment's until edge and starts from that segment's
        // entire work, so the arithmetic in schedule counts back toward the segment's start.
        return schedule(time, toSpend, taskEdge, DIRECTION_BACKWARD, MetaSegment::getUntil,
                segment -> availabilityIndex.getWork(segment.getFrom(), segment.getUntil()), availabilityIndex);
    }

    /**
     * Turns time into a cumulative work position measured from the first segment's start, moves it
     * by toSpend in the given direction, and finds by binary search the segment that holds the
     * target. That segment then gets the remaining offset. When the target falls outside the
     * indexed segments, the window is expanded and the whole computation restarts by recursion. An
     * IllegalStateException becomes an INFO ScheduleException.
     */
    private ZonedDateTime schedule(long time, long toSpend, TaskEdge taskEdge, int direction, ToLongFunction<MetaSegment> edgeFunction, ToLongFunction<MetaSegment> workFunction, @NotNull AvailabilityIndex availabilityIndex) {
        try {
            int segmentIndex = myUntilSearcher.upperBound(time);

            // Because && binds tighter than ||, this expands backward while time precedes the
            // first segment and forward while time lies after every segment's until, searching
            // again after each expansion.
            while (segmentIndex == 0 && mySegments.get(segmentIndex).getFrom() > time || segmentIndex >= mySegments.size()) {
                expandIndexRangeTwice(segmentIndex == 0 ? DIRECTION_BACKWARD : DIRECTION_FORWARD);
                segmentIndex = myUntilSearcher.upperBound(time);
            }

            MetaSegment startSegment = mySegments.get(segmentIndex);
            // Cumulative work here comes from availabilityIndex rather than from the stored
            // cumulative durations, and each probe of the search calls getWork again.
            BinarySearcher cumulativeSearcher = new BinarySearcher(segment -> availabilityIndex.getWork(mySegments.get(0).getFrom(), segment.getUntil()));

            long segmentCumulativeDuration = availabilityIndex.getWork(mySegments.get(0).getFrom(), startSegment.getUntil());
            long elapsed = availabilityIndex.getWork(time, startSegment.getUntil());
            // segmentCumulativeDuration minus elapsed is the work from the index start to time.
            // Example: 40h up to the segment end with 10h still after time gives 30h, and 5h
            // scheduled backward gives a target of 25h.
            long cumulativeUpperBound = segmentCumulativeDuration - elapsed + toSpend * direction;

            // A negative target lies before the index start, so the window grows in the scheduling
            // direction and scheduling starts over.
            if (cumulativeUpperBound < 0) {
                expandIndexRangeTwice(direction);
                return schedule(time, toSpend, taskEdge, direction, edgeFunction, workFunction, availabilityIndex);
            }

            // When the target equals a segment's cumulative value exactly, lowerBound picks that
            // segment for a FINISH edge, so a finish stays at the end of that work, while
            // upperBound picks the following segment for other edges.
            int rightSegmentIndex = taskEdge == TaskEdge.FINISH ? cumulativeSearcher.lowerBound(cumulativeUpperBound) : cumulativeSearcher.upperBound(cumulativeUpperBound);

            if (rightSegmentIndex >= mySegments.size()) {
                expandIndexRangeTwice(direction);
                return schedule(time, toSpend, taskEdge, direction, edgeFunction, workFunction, availabilityIndex);
            }

            MetaSegment rightSegment = mySegments.get(rightSegmentIndex);
            long segmentEdge = edgeFunction.applyAsLong(rightSegment);
            long left = Math.min(time, segmentEdge);
            long right = Math.max(time, segmentEdge);

            long scheduledWork = availabilityIndex.getWork(left, right);

            if (time < segmentEdge) {
                // we are inside working interval, scheduled work time should be negative
                scheduledWork *= -1;
            }

            long segmentWork = workFunction.applyAsLong(rightSegment);

            // Forward, with time inside the segment, the argument is the work from its from edge
            // to time plus toSpend: 4h in with 6h to spend gives 10h. Backward it is the segment's
            // whole work minus toSpend minus the work from time to until: 40h minus 5h minus 10h
            // gives 25h.
            return rightSegment.scheduleFromStart(segmentWork + toSpend * direction + scheduledWork, taskEdge, availabilityIndex);
        }
        catch (IllegalStateException e) {
            String message = String.format("Failed to schedule %s %s from %s. Direction: %d.",
                    taskEdge, Duration.ofMillis(toSpend), Instant.ofEpochMilli(time), direction);
            throw new ScheduleException(getExceptionPrefixInfo() + message, ScheduleExceptionSeverity.INFO, e);
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "linear-work-" + myCalendarId;
    }

    @NotNull
    private Optional<LocalDate> previousWorking(ZonedDateTime date) {
        if (areSchedulesEmpty()) {
            SortedMap<LocalDate, CustomDaySchedule<TimeRange>> headMap = myExceptionsSchedules.headMap(date.toLocalDate());
            return !headMap.isEmpty() ? Optional.of(headMap.lastKey()) : Optional.empty();
        }

        ZonedDateTime result = date.minusDays(1);
        int iterations = 0;

        do {
            // DayOfWeek.of(ordinal + 1) maps back to the same weekday, because ordinals start at 0
            // for Monday.
            if (!myExpectedNonWorkingDays.contains(DayOfWeek.of(result.getDayOfWeek().ordinal() + 1)) && !isEmptyException(result.toLocalDate())) {
                return Optional.of(result.toLocalDate());
            }
            result = result.minusDays(1);
        }
        while (iterations++ <= ITERATION_LIMIT);

        return Optional.empty();
    }

    @NotNull
    private Optional<LocalDate> nextWorking(@NotNull ZonedDateTime date) {
        int initialDow = date.getDayOfWeek().ordinal();
        // pos advances together with result and is read as the weekday ordinal of result.
        int pos = IndexUtils.incMod7(initialDow);

        // With no weekly work, the next exception date after this one that has ranges is
        // returned.
        if (areSchedulesEmpty()) {
            SortedMap<LocalDate, CustomDaySchedule<TimeRange>> tailMap = myExceptionsSchedules.tailMap(date.toLocalDate(), false);
            return tailMap.entrySet().stream()
                    .filter(entry -> !entry.getValue().getRanges().isEmpty())
                    .map(Map.Entry::getKey)
                    .findFirst();
        }

        ZonedDateTime result = date.plusDays(1);
        int iterations = 0;

        while (myExpectedNonWorkingDays.contains(DayOfWeek.of(pos + 1)) || isEmptyException(result.toLocalDate())) {
            if (iterations++ > ITERATION_LIMIT) {
                throw new ScheduleException(getExceptionPrefixInfo() + "No working days can be found after " + date);
            }
            pos = IndexUtils.incMod7(pos);
            result = result.plusDays(1);
        }
        return Optional.of(result.toLocalDate());
    }

    /**
     * True only for a date that has an exception with no ranges; a date with no exception counts
     * as not empty.
     */
    private boolean isEmptyException(LocalDate result) {
        return Optional.ofNullable(myExceptionsSchedules.get(result))
                .map(s -> s.getRanges().isEmpty())
                .orElse(false);
    }

    /**
     * An exception for the date, even one without ranges, replaces the weekly schedule.
     */
    private DaySchedule<TimeRange> getSchedule(LocalDate date) {
        return myExceptionsSchedules.containsKey(date) ? myExceptionsSchedules.get(date) : mySchedules.get(date.getDayOfWeek().ordinal());
    }

    /**
     * Recomputed on each call by scanning the seven weekday schedules.
     */
    private boolean areSchedulesEmpty() {
        return mySchedules.stream().allMatch(schedule -> schedule.getRanges().isEmpty());
    }

    @NotNull
    private Optional<TimeRange> workStart(LocalDate date) {
        Iterator<TimeRange> timeRangeIterator = getSchedule(date).iterator(Direction.FORWARD);
        return timeRangeIterator.hasNext() ? Optional.of(timeRangeIterator.next()) : Optional.empty();
    }

    @NotNull
    private Optional<TimeRange> workFinish(LocalDate date) {
        Iterator<TimeRange> timeRangeIterator = getSchedule(date).iterator(Direction.BACKWARD);
        return timeRangeIterator.hasNext() ? Optional.of(timeRangeIterator.next()) : Optional.empty();
    }

    /**
     * Package-private access to the live segment list; changes made through it alter the index.
     */
    ArrayList<MetaSegment> getMetaSegments() {
        return mySegments;
    }

    @Override
    public ZoneId getZoneId() {
        return myZoneId;
    }

    /**
     * Partition-point search over mySegments on a key read from each segment; it is correct only
     * while the keys do not decrease along the list. Example: untils of 10, 20 and 30 give
     * lowerBound(20) = 1 and upperBound(20) = 2.
     */
    private class BinarySearcher {
        private final ToLongFunction<MetaSegment> myArgumentMapper;

        BinarySearcher(ToLongFunction<MetaSegment> argumentMapper) {
            myArgumentMapper = argumentMapper;
        }

        /**
         * Searches the first segment {@code s} that {@code getArg(s) >= arg}
         * Returns its index.
         * If all segments pass predicate, {@link WeeklyWorkCalendarIndex#mySegments#size()} returned.
         * Complexity: {@code log(n)}
         */
        int lowerBound(long value) {
            return binarySearch(segment -> myArgumentMapper.applyAsLong(segment) < value);
        }

        /**
         * Searches the first segment {@code s} that {@code getArg(s) > arg}
         * Returns its index. Complexity: {@code log(n)}
         * If all segments pass predicate, {@link WeeklyWorkCalendarIndex#mySegments#size()} returned.
         */
        int upperBound(long value) {
            return binarySearch(segment -> myArgumentMapper.applyAsLong(segment) <= value);
        }

        /**
         * Finds the first index whose segment fails the predicate, or the list size when none
         * fails; the midpoint form avoids the int overflow of l + r.
         */
        private int binarySearch(Predicate<MetaSegment> predicate) {
            int n = mySegments.size();
            int l = 0, r = n;
            while (l < r) {
                int m = l + (r - l) / 2;
                MetaSegment segment = mySegments.get(m);
                if (predicate.test(segment)) {
                    l = m + 1;
                }
                else {
                    r = m;
                }
            }
            return l;
        }
    }

    /**
     * Prefix added to each exception message in this class, showing the calendar, the zone and the
     * current window.
     */
    @NotNull
    private String getExceptionPrefixInfo() {
        return String.format("Calendar: %s, Zone: %s. Index: [%s, %s]: ", myCalendarId, myZoneId, myStart, myFinish);
    }

    @NotNull
    private ZonedDateTime fromMilli(long timestamp) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), myZoneId);
    }

    private long toMilli(@NotNull ZonedDateTime zonedDateTime) {
        return zonedDateTime.toInstant().toEpochMilli();
    }
}
