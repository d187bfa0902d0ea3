/*
 * Flattens a scheduling conflict into public fields for REST transport, using the conflict type's
 * enum name and the expected time as a zone-specific date-time id.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.structure.gantt.calendar.CalendarUtils;
import com.almworks.structure.gantt.scheduling.SchedulingConflict;

import java.time.ZoneId;

import org.jetbrains.annotations.NotNull;

public class RestSchedulingConflict {
  public String type;
  public long expectedTime;
  public long diff;
  public boolean ignored;

  public static RestSchedulingConflict of(@NotNull SchedulingConflict conflict, @NotNull ZoneId zoneId) {
    RestSchedulingConflict restConflict = new RestSchedulingConflict();
    restConflict.type = conflict.getType().name();
    // The same conflict can yield different ids for different zones, so the caller must pass the
    // zone that the client displays.
    restConflict.expectedTime = CalendarUtils.localDateTimeId(conflict.getExpectedTime(), zoneId);
    restConflict.diff = conflict.getDiff();
    restConflict.ignored = conflict.isIgnored();
    return restConflict;
  }
}
