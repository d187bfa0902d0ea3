package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.jira.timezone.TimeZoneManager

import java.time.ZoneId

/**
 * Returns Jira default timezone.
 */
class DefaultJiraZoneProvider(
        private val timeZoneManager: TimeZoneManager
) : ZoneProvider {
    /**
     * Every item gets the same default zone; the identity is not consulted.
     */
    override fun getZone(identity: ItemIdentity): ZoneId = defaultZone
    /**
     * Read on each call, so a change to the Jira default timezone shows up without rebuilding this
     * provider.
     */
    override val defaultZone: ZoneId get() = timeZoneManager.defaultTimezone.toZoneId();
}
