/*
 * Converts a timestamp range into two local date-time ids computed by CalendarUtils in the given
 * zone, so one range can give different ids in different zones.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.structure.gantt.TimestampRange;
import com.almworks.structure.gantt.calendar.CalendarUtils;

import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;

public class RestLocalDateTimeRange {
  public long startId;
  public long finishId;

  public static RestLocalDateTimeRange of(@NotNull TimestampRange range, @NotNull ZoneId zoneId) {
    RestLocalDateTimeRange r = new RestLocalDateTimeRange();
    r.startId = CalendarUtils.localDateTimeId(range.getStart(), zoneId);
    r.finishId = CalendarUtils.localDateTimeId(range.getFinish(), zoneId);
    return r;
  }
}
