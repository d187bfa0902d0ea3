/*
 * Creates work-calendar indexes and caches them, one per calendar id, all covering the window
 * fixed at construction. If building the weekly index throws ScheduleException, it logs a warning
 * and returns an InvalidCalendarIndex instead. computeIfAbsent stores that result too, so the
 * failure is not retried for the same id.
 */
package com.almworks.structure.gantt.calendar.index;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.ZonedCalendar;
import com.almworks.structure.gantt.calendar.index.weekly.WeeklyWorkCalendarIndex;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkCalendarIndexFactory
{
  private static final Logger logger = LoggerFactory.getLogger(WorkCalendarIndexFactory.class);

  private final Map<String, WorkCalendarIndex> myIndexMap = new HashMap<>();
  private final ZonedDateTime myStart;
  private final ZonedDateTime myFinish;

  public WorkCalendarIndexFactory(ZonedDateTime start, ZonedDateTime finish)
  {
    myStart = start;
    myFinish = finish;
  }

  public WorkCalendarIndex getForCalendar(ZonedCalendar calendar) {
    // The cache key is only calendar.getId(); the zone is read from the calendar but does not form
    // part of the key here.
    return myIndexMap.computeIfAbsent(calendar.getId(), calendarId -> {
      ZoneId zone = calendar.getZoneId();
      return createWorkCalendarOrInvalidCalendar(calendar.getSource(), calendar.getId(), zone);
    });
  }

  private WorkCalendarIndex createWorkCalendarOrInvalidCalendar(WorkCalendar sourceCalendar,
      String calendarId, ZoneId zone)
  {
    try {
      return new WeeklyWorkCalendarIndex(
          sourceCalendar,
          calendarId,
          myStart.withZoneSameLocal(zone),
          myFinish.withZoneSameLocal(zone)
      );
    } catch (ScheduleException cause) {
      // With debug logging on, the exception is passed as the last argument so the full stack
      // trace is logged; otherwise only the message chain is logged.
      if (logger.isDebugEnabled()) {
        logger.warn("Unable to instantiate WeeklyWorkCalendarIndex with params calendarId: {}, zoneId: {}",
            calendarId, zone, cause);
      } else {
        logger.warn(
            "Unable to instantiate WeeklyWorkCalendarIndex with params calendarId: {}, zoneId: {}, Cause: {}",
            calendarId, zone, StructureUtil.getMessageWithCauseChain(cause));
      }
      return new InvalidCalendarIndex(calendarId, zone);
    }
  }
}
