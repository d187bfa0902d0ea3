/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue.worklog;

public interface TimeTrackingConfiguration {

    /** How time is kept: the older way keeps one estimate. */
    enum Mode {
    LEGACY, MODERN
    }

    /** How durations are shown. */
    enum TimeFormat {
    pretty, days, hours
    }

    boolean enabled();

    Mode getMode();

    java.math.BigDecimal getHoursPerDay();

    java.math.BigDecimal getDaysPerWeek();

    TimeFormat getTimeFormat();

    com.atlassian.core.util.DateUtils.Duration getDefaultUnit();
}
