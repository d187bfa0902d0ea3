package com.almworks.structure.gantt.config

import com.atlassian.jira.timezone.TimeZoneManager
import java.time.ZoneId

/**
 * The logged-in user's time zone as the host keeps it (the host's default zone for an anonymous user).
 */
class JiraCurrentUserZoneProvider(private val timeZoneManager: TimeZoneManager) : CurrentUserZoneProvider {
    override fun getCurrentUserZone(): ZoneId = timeZoneManager.loggedInUserTimeZone.toZoneId()
}
