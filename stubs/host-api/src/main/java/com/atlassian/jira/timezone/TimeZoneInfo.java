/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public interface TimeZoneInfo {
    String getTimeZoneId();
    String getDisplayName();
    String getGMTOffset();
    String getCity();
    TimeZone toTimeZone();
}
