/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.util;

/** Durations by unit. */
public class DateUtils {
    public static final long SECOND_MILLIS = 1000L;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    public static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    public enum Duration {
        YEAR(365 * 24 * 3600L), MONTH(30 * 24 * 3600L), WEEK(7 * 24 * 3600L), DAY(24 * 3600L), HOUR(3600L), MINUTE(60L), SECOND(1L);

        private final long mySeconds;

        Duration(long seconds) {
            mySeconds = seconds;
        }

        public long getSeconds() { return mySeconds; }
        public long getMilliseconds() { return mySeconds * 1000L; }
    }
}
