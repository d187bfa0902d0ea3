package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicApi
import java.time.ZoneId

@PublicApi
interface ZoneProvider {
    fun getZone(identity: ItemIdentity): ZoneId
    /** @returns the zone of the first assigned identity, or [defaultZone] if there are no assignments */
    fun getZone(assignments: Map<ItemIdentity, Int>): ZoneId {
        // With several assignments, which key comes first depends on the map's iteration order.
        return if (assignments.isEmpty()) defaultZone else getZone(assignments.keys.iterator().next())
    }

    /**
     * JVM default zone, not tied to any item or user.
     */
    val systemZone: ZoneId
        get() = ZoneId.systemDefault()

    val defaultZone: ZoneId
}
