/*
 * Finds a user's time zone by user key, giving null when the user is unknown or Jira returns no
 * zone for them.
 */
package com.almworks.structure.gantt.resources

import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.jira.user.util.UserManager
import java.time.ZoneId

class ServerResourceZoneProvider(private val userManager: UserManager,
                                 private val timeZoneManager: TimeZoneManager) : ResourceZoneProvider {
    override fun getZoneId(userKey: String): ZoneId? {
        val user = userManager.getUserByKey(userKey) ?: return null
        // The Java time zone id is turned into a ZoneId.
        return timeZoneManager.getTimeZoneforUser(user)?.let { ZoneId.of(it.id) }
    }
}
