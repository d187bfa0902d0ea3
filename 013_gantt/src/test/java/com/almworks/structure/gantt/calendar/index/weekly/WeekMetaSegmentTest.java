package com.almworks.structure.gantt.calendar.index.weekly;

import com.almworks.structure.gantt.calendar.DaySchedule;
import com.almworks.structure.gantt.calendar.TimeRange;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Working time between two moments of a week segment: whole days from the weekly schedule, less the work
 * before the left moment and after the right one, over a weekend and up to a midnight.
 */
class WeekMetaSegmentTest {
  private static final ZoneId ZONE = ZoneId.of("UTC");

  @Test
  void workingTimeSkipsTheWeekend() {
    List<DaySchedule<TimeRange>> schedules = new ArrayList<>();
    // Durations are kept per index in step with the schedules: indexes 0 to 4 get 8 h, and 5 and 6
    // get 0.
    long[] durations = new long[7];
    for (int dow = 0; dow < 7; dow++) {
      DaySchedule<TimeRange> day = dow < 5 ? DaySchedule.single(new TimeRange(LocalTime.of(9, 0), LocalTime.of(17, 0))) : DaySchedule.emptySchedule();
      schedules.add(day);
      durations[dow] = IndexUtils.getDayPlainDuration(day);
    }
    // Monday 2024-01-01 to Monday 2024-01-15
    WeekMetaSegment segment = new WeekMetaSegment(schedules, durations, at(2024, 1, 1, 0), at(2024, 1, 15, 0), 0, ZONE);

    // The interval covers Friday 16–17, which is 1 h, and Monday 9–10, which is 1 h; the weekend
    // between adds nothing.
    assertEquals(Duration.ofHours(2).toMillis(), segment.durationBetween(at(2024, 1, 5, 16), at(2024, 1, 8, 10)));
    // One full week holds 5 × 8 h = 40 h.
    assertEquals(Duration.ofHours(40).toMillis(), segment.durationBetween(at(2024, 1, 1, 9), at(2024, 1, 8, 9)));
    // Only Friday 16–17 counts; the interval ends at Saturday's midnight.
    assertEquals(Duration.ofHours(1).toMillis(), segment.durationBetween(at(2024, 1, 5, 16), at(2024, 1, 6, 0)));
    // outside the segment
    assertEquals(0, segment.durationBetween(at(2024, 1, 20, 9), at(2024, 1, 22, 9)));
  }

  private static long at(int year, int month, int day, int hour) {
    return LocalDateTime.of(year, month, day, hour, 0).atZone(ZONE).toInstant().toEpochMilli();
  }
}
