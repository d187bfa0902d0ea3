package com.almworks.structure.gantt.calendar.index;

import com.almworks.structure.gantt.calendar.CustomDaySchedule;
import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import com.almworks.structure.gantt.calendar.WeekDaySchedule;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.WorkCalendarImpl;
import com.almworks.structure.gantt.calendar.ZonedCalendar;
import com.almworks.structure.gantt.calendar.provider.GanttStructureCalendar;
import com.almworks.structure.gantt.calendar.CalendarUtils;
import com.almworks.structure.gantt.precision.Precision;
import com.almworks.structure.gantt.precision.PrecisionManager;
import com.almworks.structure.gantt.resources.AvailabilityEntry;
import com.almworks.structure.gantt.resources.ResourceAvailability;
import org.junit.jupiter.api.Test;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A work calendar (Monday to Friday, 9 to 17, with a holiday) schedules tasks through the
 * calendar index and availability a resource's scheduler is made of: finishes skip nights, weekends and the holiday, and a resource
 * at half capacity takes twice as long.
 */
class CalendarSchedulingTest {
  /**
   * at() reads wall times in this zone. In January that is UTC+1, with no daylight-saving change
   * in the dates used.
   */
  private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
  // Wednesday 2024-01-10 is a holiday
  private static final LocalDate HOLIDAY = LocalDate.of(2024, 1, 10);

  @Test
  void finishSkipsNightsWeekendAndHoliday() {
    // Capacity 100 with no entries means the resource is fully available on every day.
    IndexedWorkCalendarScheduler scheduler = scheduler(new ResourceAvailability(100, Collections.emptyList()));

    // 16 hours from Monday 9:00 end on Tuesday 17:00
    assertEquals(at(2024, 1, 9, 17), scheduler.scheduleFinish(LocalDateTime.of(2024, 1, 8, 9, 0), Duration.ofHours(16)));
    // 12 hours from Friday 13:00: 4 on Friday, 8 on Monday
    assertEquals(at(2024, 1, 8, 17), scheduler.scheduleFinish(LocalDateTime.of(2024, 1, 5, 13, 0), Duration.ofHours(12)));
    // 16 hours from Tuesday 9:00 pass over the holiday to Thursday 17:00
    assertEquals(at(2024, 1, 11, 17), scheduler.scheduleFinish(LocalDateTime.of(2024, 1, 9, 9, 0), Duration.ofHours(16)));
    // a start on Saturday moves to Monday 9:00; back from Thursday 17:00, 16 hours start on Tuesday 9:00
    assertEquals(at(2024, 1, 8, 9), scheduler.adjustStart(LocalDateTime.of(2024, 1, 6, 10, 0)));
    assertEquals(at(2024, 1, 9, 9), scheduler.scheduleStartByFinish(at(2024, 1, 11, 17), Duration.ofHours(16)));
    // working time between Monday 9:00 and Friday 17:00 of the holiday week, also as the main plug-in's calendar
    assertEquals(Duration.ofHours(32), scheduler.diff(at(2024, 1, 8, 9), at(2024, 1, 12, 17)));
    // Monday, Tuesday, Thursday and Friday give 4 × 8 h = 32 h = 115 200 000 ms; Wednesday, the
    // holiday, adds nothing.
    assertEquals(Duration.ofHours(32).toMillis(),
      new GanttStructureCalendar(officeCalendar(), ZONE).getDuration(at(2024, 1, 8, 9), at(2024, 1, 12, 17)));
  }

  @Test
  void halfAvailableResourceTakesTwiceAsLong() {
    // half available in the week of the 15th, full elsewhere
    IndexedWorkCalendarScheduler scheduler = scheduler(new ResourceAvailability(100, Collections.singletonList(new AvailabilityEntry(
      CalendarUtils.toDateId(LocalDate.of(2024, 1, 15)), CalendarUtils.toDateId(LocalDate.of(2024, 1, 19)), 50))));

    // At 50 %, 8 hours of work take 16 working hours: 4 on Monday and 4 on Tuesday, ending Tuesday
    // at 17:00.
    assertEquals(at(2024, 1, 16, 17), scheduler.scheduleFinish(at(2024, 1, 15, 9), Duration.ofHours(8)));
    // Friday the 12th at full capacity, Monday the 15th at half
    assertEquals(at(2024, 1, 15, 17), scheduler.scheduleFinish(at(2024, 1, 12, 9), Duration.ofHours(12)));
  }

  @Test
  void calendarOfExceptionsOnlyPassesADayOff() {
    // no weekly work: Monday the 8th and Wednesday the 10th worked 9 to 17, the Tuesday between them off
    List<TimeRange> nineToFive = Collections.singletonList(new TimeRange(LocalTime.of(9, 0), LocalTime.of(17, 0)));
    WorkCalendar calendar = new WorkCalendarImpl(2, "Exceptions", null, Collections.emptyList(), Arrays.asList(
      new CustomDaySchedule<>(LocalDate.of(2024, 1, 8), nineToFive), new CustomDaySchedule<>(LocalDate.of(2024, 1, 9), Collections.emptyList()),
      new CustomDaySchedule<>(LocalDate.of(2024, 1, 10), nineToFive)), null);
    // The index covers 2023-01-01 up to 2026-01-01, and every moment asked for must lie inside it.
    ZonedDateTime start = ZonedDateTime.of(2023, 1, 1, 0, 0, 0, 0, ZONE);
    WorkCalendarIndex index = new WorkCalendarIndexFactory(start, start.plusYears(3)).getForCalendar(new ZonedCalendar(calendar, ZONE));
    // Monday gives 8 h and Wednesday 8 h, which makes 16 h; the Tuesday exception with no ranges
    // gives 0.
    assertEquals(Duration.ofHours(16), index.diff(at(2024, 1, 8, 9), at(2024, 1, 10, 17)));
  }

  /** The scheduler of a resource with the office calendar, as the chart's timeline index provider makes it. */
  private static IndexedWorkCalendarScheduler scheduler(ResourceAvailability availability) {
    // This is the same three-year range as the exceptions test, and the 2024 dates lie within it.
    ZonedDateTime start = ZonedDateTime.of(2023, 1, 1, 0, 0, 0, 0, ZONE);
    WorkCalendarIndex index = new WorkCalendarIndexFactory(start, start.plusYears(3)).getForCalendar(new ZonedCalendar(officeCalendar(), ZONE));
    // The availability index wraps the calendar index, so capacity scales the working time of each
    // day.
    CalendarTimelineIndex timeline = new AvailabilityAwareTimelineIndex(new AvailabilityIndexImpl(index, availability, ZONE, null, 1.0), index);
    return new IndexedWorkCalendarScheduler(timeline, PrecisionManager.create(Precision.MINUTE), ZONE, true);
  }

  private static WorkCalendar officeCalendar() {
    List<WeekDaySchedule<TimeRange>> week = new ArrayList<>();
    for (DayOfWeek day : DayOfWeek.values()) {
      // getValue runs from Monday = 1 to Sunday = 7, so Saturday and Sunday get no weekly entry.
      if (day.getValue() <= 5) {
        week.add(new WeekDaySchedule<>(day, DaySchedule.single(new TimeRange(LocalTime.of(9, 0), LocalTime.of(17, 0)))));
      }
    }
    // An exception with no time ranges makes the holiday a whole day off.
    return new WorkCalendarImpl(1, "Office", null, week,
      Collections.singletonList(new CustomDaySchedule<>(HOLIDAY, Collections.emptyList())), null);
  }

  private static long at(int year, int month, int day, int hour) {
    return LocalDateTime.of(year, month, day, hour, 0).atZone(ZONE).toInstant().toEpochMilli();
  }
}
