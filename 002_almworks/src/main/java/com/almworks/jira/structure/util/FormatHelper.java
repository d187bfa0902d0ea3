package com.almworks.jira.structure.util;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraDurationUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.function.Function;

/**
 * Formats durations and dates the way the host shows them. Durations are given in milliseconds (the host's
 * duration utilities count seconds); date formats are chosen by style ids, which the display formats of
 * columns store.
 */
public class FormatHelper {
  private static final long SECOND = 1000L;
  private static final long MINUTE = 60 * SECOND;
  private static final long HOUR = 60 * MINUTE;

  /** Style ids, in the order they are offered, with the host style each stands for. */
  private static final Map<String, DateTimeStyle> STYLES = new LinkedHashMap<>();
  /**
   * The styles that show a time of day. Only keys of STYLES can match here, because other styles
   * are mapped to the default first.
   */
  private static final Set<String> TIME_STYLES = new HashSet<>();
  static {
    STYLES.put("jira-date", DateTimeStyle.DATE);
    STYLES.put("jira-datetime", DateTimeStyle.COMPLETE);
    STYLES.put("jira-date-picker", DateTimeStyle.DATE_PICKER);
    STYLES.put("jira-datetime-picker", DateTimeStyle.DATE_TIME_PICKER);
    STYLES.put("iso-8601", DateTimeStyle.ISO_8601_DATE_TIME);
    TIME_STYLES.add("jira-datetime");
    TIME_STYLES.add("jira-datetime-picker");
    TIME_STYLES.add("iso-8601");
  }
  private static final String DEFAULT_STYLE = "jira-datetime";

  private final DateTimeFormatterFactory myFormatterFactory;
  private final JiraDurationUtils myDurationUtils;
  private final JiraAuthenticationContext myAuthenticationContext;

  public FormatHelper(DateTimeFormatterFactory formatterFactory, JiraDurationUtils durationUtils,
    JiraAuthenticationContext authenticationContext)
  {
    myFormatterFactory = formatterFactory;
    myDurationUtils = durationUtils;
    myAuthenticationContext = authenticationContext;
  }

  /** Duration in milliseconds, in the host's short form (e.g. "1d 2h"), in the default locale. */
  public String formatDuration(long millis) {
    // Integer division drops the part under a second: 1999 ms is passed on as 1 second.
    return myDurationUtils.getShortFormattedDuration(millis / SECOND, Locale.getDefault());
  }

  /** Duration in milliseconds, in the host's short form, in the current user's locale. */
  public String formatDurationForCurrentUser(long millis) {
    return myDurationUtils.getShortFormattedDuration(millis / SECOND, currentLocale());
  }

  /**
   * Duration in milliseconds as calendar time: days of 24 hours, then hours and minutes ("2d 3h 5m"); zero and
   * durations under a minute give "0m".
   */
  public static String formatDurationAsCalendarTime(long millis) {
    // The sign is split off and the parts are built from the magnitude, so -90000 ms gives "-1m".
    String sign = millis < 0 ? "-" : "";
    millis = Math.abs(millis);
    long days = millis / Util.DAY;
    long hours = millis % Util.DAY / HOUR;
    // For example, 7,500,000 ms gives 2 hours and 5 minutes, "2h 5m"; the seconds left over are
    // dropped.
    long minutes = millis % HOUR / MINUTE;
    List<String> parts = new ArrayList<>();
    if (days > 0) parts.add(days + "d");
    if (hours > 0) parts.add(hours + "h");
    // When no part is above zero, "0m" is still added so the text is never empty.
    if (minutes > 0 || parts.isEmpty()) parts.add(minutes + "m");
    return sign + String.join(" ", parts);
  }

  /**
   * Parses a duration as the host's time tracking reads it (its hours per day and days per week), in the current
   * user's locale.
   * @return the duration in seconds
   */
  @Nullable
  public Long parseDurationAsJiraTime(String text) throws InvalidDurationException {
    // The result is in seconds, unlike the milliseconds that the format methods take; null comes
    // from the host's parser.
    return myDurationUtils.parseDuration(text, currentLocale());
  }

  public boolean isTimeIncludedInStyle(@Nullable String style) {
    // A null or unknown style is judged as the default "jira-datetime", which includes a time, so
    // it gives true.
    return TIME_STYLES.contains(style == null || !STYLES.containsKey(style) ? DEFAULT_STYLE : style);
  }

  /** The date formats a user may choose from, each with the given date formatted as a sample. */
  @NotNull
  public List<FormatInfo> listStylesForCurrentUser(Date sampleDate) {
    List<FormatInfo> r = new ArrayList<>();
    for (String style : STYLES.keySet()) {
      // The samples come in the order of STYLES, each in the current user's format.
      r.add(new FormatInfo(style, getDateFormatForCurrentUser(style).apply(sampleDate)));
    }
    return r;
  }

  /** The current user's format of the given style; an unknown style gives the default one ("jira-datetime"). */
  @NotNull
  public Function<Date, String> getDateFormatForCurrentUser(@Nullable String style) {
    DateTimeStyle hostStyle = STYLES.get(style);
    DateTimeFormatter formatter = myFormatterFactory.formatter().forLoggedInUser()
      .withStyle(hostStyle == null ? STYLES.get(DEFAULT_STYLE) : hostStyle);
    // A null date formats as an empty string.
    return date -> date == null ? "" : formatter.format(date);
  }

  @NotNull
  public Function<Date, String> getShortDateTimeFormat() {
    return getDateFormatForCurrentUser(DEFAULT_STYLE);
  }

  private Locale currentLocale() {
    Locale locale = myAuthenticationContext.getLocale();
    // Falls back to the JVM default locale when the context gives none.
    return locale == null ? Locale.getDefault() : locale;
  }

  public static class FormatInfo {
    private final String myStyle;
    private final String mySample;

    public FormatInfo(String style, String sample) {
      myStyle = style;
      mySample = sample;
    }

    public String getStyle() {
      return myStyle;
    }

    public String getSample() {
      return mySample;
    }
  }
}
