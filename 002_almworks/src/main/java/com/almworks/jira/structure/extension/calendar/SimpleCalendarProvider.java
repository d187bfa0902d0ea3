/*
 * Supplies two calendars by id. Id 0 counts every millisecond between two instants. Id 1 counts
 * only weekday time from 9:00 to 17:00 in Jira's default time zone. getCalendarInfos lists both,
 * and getCalendar picks one by id. The working-hours calendar walks a DateTimeIterator from one
 * weekday window to the next, summing the part of each window that lies between start and finish.
 */
package com.almworks.jira.structure.extension.calendar;

import com.almworks.jira.structure.api.calendar.Calendar;
import com.almworks.jira.structure.api.calendar.CalendarInfo;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.security.InvalidParameterException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleCalendarProvider implements CalendarProvider {
  private static final SimpleCalendar DEFAULT_CALENDAR = new SimpleCalendar();
  /**
   * This is a per-instance inner class rather than a static one because its duration reads this
   * provider's time zone manager.
   */
  private final SimpleWorkCalendar mySecondCalendar = new SimpleWorkCalendar();
  private final TimeZoneManager myTimeZoneManager;

  @NotNull
  public static Calendar getDefaultCalendar() { return DEFAULT_CALENDAR; }

  public SimpleCalendarProvider(TimeZoneManager timeZoneManager) {
    myTimeZoneManager = timeZoneManager;
  }

  @Override
  @NotNull
  public List<CalendarInfo> getCalendarInfos() {
    return Arrays.asList(DEFAULT_CALENDAR, mySecondCalendar);
  }

  @Override
  @Nullable
  public Calendar getCalendar(long id) {
    // Ids 0 and 1 are the fixed values returned by each calendar's getId. Any other id yields
    // null.
    return id == DEFAULT_CALENDAR.getId() ? DEFAULT_CALENDAR :
           id == mySecondCalendar.getId() ? mySecondCalendar :
           null;
  }

  private static class SimpleCalendar implements Calendar, CalendarInfo {
    @Override
    public long getId() {
      return 0;
    }

    @Override
    @NotNull
    public String getName() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.calendar.simple.name");
    }

    @Override
    @Nullable
    public String getDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.calendar.simple.description");
    }

    @Override
    public long getDuration(long start, long finish) {
      // Equal instants give zero. Nights and weekends are counted like any other time.
      if (finish < start)
        throw new InvalidParameterException();
      return finish - start;
    }

    @Override
    public boolean isTimeZoneDependant() {
      return false;
    }
  }

  private class SimpleWorkCalendar implements Calendar, CalendarInfo {
    @Override
    public long getId() {
      return 1;
    }

    @Override
    @NotNull
    public String getName() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.calendar.work.name");
    }

    @Override
    @Nullable
    public String getDescription() {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.calendar.work.description");
    }

    @Override
    public long getDuration(long start, long finish) {
      if (finish < start)
        throw new InvalidParameterException();

      // Placing both instants in the default zone lets the 9-to-17 windows fall on local calendar
      // days.
      ZoneId zone = myTimeZoneManager.getDefaultTimezone().toZoneId();
      ZonedDateTime startDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(start), zone);
      ZonedDateTime finishDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(finish), zone);

      DateTimeIterator iterator = new DateTimeIterator(startDateTime);
      ZonedDateTime from = iterator.getStartDateTime();
      ZonedDateTime to = iterator.getFinishDateTime();
      long duration = 0;
      // Only the first window is clipped. A start inside it counts from the start, while a start
      // before 9:00 or on a weekend keeps the window's 9:00.
      if (startDateTime.isAfter(from))
        from = startDateTime;
      // Every window that ends before finish is added whole. For example, Friday 16:00 to Monday
      // 10:00 adds Friday 16:00–17:00, then stops at Monday's window, and the tail adds Monday
      // 9:00–10:00, giving 7,200,000 ms.
      while (to.isBefore(finishDateTime)) {
        duration += ChronoUnit.MILLIS.between(from, to);
        iterator.next();
        from = iterator.getStartDateTime();
        to = iterator.getFinishDateTime();
      }
      // The last window ends at or after finish, so only its part before finish counts. If finish
      // comes before the window opens, nothing is added.
      if (from.isBefore(finishDateTime))
        duration += ChronoUnit.MILLIS.between(from, finishDateTime);
      return duration;
    }

    @Override
    public boolean isTimeZoneDependant() {
      return false;
    }
  }

  private static class DateTimeIterator {
    // manual settings
    private static final int START_TIME = 9;
    private static final int FINISH_TIME = 17;

    private static final Set<DayOfWeek> WEEKENDS = EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);

    /**
     * Steps forward one day at a time until a weekday, keeping the time of day.
     */
    private static ZonedDateTime skipWeekends(ZonedDateTime zdt) {
      while (WEEKENDS.contains(zdt.getDayOfWeek()))
        zdt = zdt.plusDays(1);
      return zdt;
    }

    private ZonedDateTime myStartDateTime;
    private ZonedDateTime myFinishDateTime;

    private DateTimeIterator(ZonedDateTime startDateTime) {
      // Anchors the first window at 9:00 on the start's local day, moving it to Monday if that day
      // is a weekend.
      ZonedDateTime zdt = startDateTime.withHour(START_TIME).withMinute(0).withSecond(0).withNano(0);
      zdt = skipWeekends(zdt);
      myStartDateTime = zdt;
      myFinishDateTime = zdt.withHour(FINISH_TIME);
      // A start after 17:00 has no work time left that day, so the first window becomes the next
      // weekday's.
      if (startDateTime.isAfter(myFinishDateTime))
        next();
    }

    /**
     * Both ends advance together, so each window stays 9:00 to 17:00 on one weekday.
     */
    public void next() {
      myStartDateTime = skipWeekends(myStartDateTime.plusDays(1));
      myFinishDateTime = skipWeekends(myFinishDateTime.plusDays(1));
    }

    public ZonedDateTime getStartDateTime() {
      return myStartDateTime;
    }

    public ZonedDateTime getFinishDateTime() {
      return myFinishDateTime;
    }
  }
}
