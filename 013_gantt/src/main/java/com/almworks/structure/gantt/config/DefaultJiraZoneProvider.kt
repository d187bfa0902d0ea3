package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.jira.timezone.TimeZoneManager

import java.time.ZoneId

/**
 * Returns Jira default timezone.
 */
class DefaultJiraZoneProvider(
        private val timeZoneManager: TimeZoneManager
) : ZoneProvider, CurrentUserZoneProvider {
    /**
     * Every item gets the same default zone; the identity is not consulted.
     */
    override fun getZone(identity: ItemIdentity): ZoneId = defaultZone
    /**
     * Read on each call, so a change to the Jira default timezone shows up without rebuilding this
     * provider.
     */
    override val defaultZone: ZoneId get() = timeZoneManager.defaultTimezone.toZoneId()

    /** The logged-in user's zone as the host has it (the default zone for a guest). */
    override fun getCurrentUserZone(): ZoneId = timeZoneManager.loggedInUserTimeZone.toZoneId()
}
