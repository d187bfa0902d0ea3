/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.timezone;

import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getTimeZoneforUser(ApplicationUser user);
}
