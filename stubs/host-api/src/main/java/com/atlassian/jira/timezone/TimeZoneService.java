/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;

public interface TimeZoneService {
    TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext context);
    TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext context);

    /** The time zones a user may choose from. */
    default java.util.List<TimeZoneInfo> getTimeZoneInfos(JiraServiceContext context) {
        // Only the default zone here, unlike Jira.
        return java.util.List.of(getDefaultTimeZoneInfo(context));
    }
}
