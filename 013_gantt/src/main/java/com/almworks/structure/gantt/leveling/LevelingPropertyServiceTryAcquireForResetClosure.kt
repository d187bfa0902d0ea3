/*
 * Builds the LevelingInfo for a reset request. tryAcquireInternal invokes it only after finding
 * the gantt free, so the shared version counter advances only for entries that are actually
 * stored.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.CalendarUtils
import java.time.Instant
import java.time.ZoneId

internal class LevelingPropertyServiceTryAcquireForResetClosure(
    private val requestWithUser: LevelingRequestWithUser<ClearResourceLevelingRequest>,
    private val ganttId: Long,
    private val structureId: Long,
    private val service: LevelingPropertyService
) : () -> LevelingInfo {

    override operator fun invoke(): LevelingInfo {
        val user = requestWithUser.user
        val request = requestWithUser.request

        val timestamp = System.currentTimeMillis()
        val nodeId = service.nodeId
        val version = service.versionSequence.incrementAndGet()
        val userKey = user.key
        // Epoch milliseconds are turned into a date in the JVM's default zone, so the same instant
        // can map to different date ids on servers in different zones.
        val startDate = Instant.ofEpochMilli(request.startDate)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        val dateId = CalendarUtils.toDateId(startDate)
        val resources = request.resources.map { it.toString() }
        // Reset entries carry no options, unlike apply entries, which store toOptions output.
        val rawKpis = emptyMap<String, String>()
        return LevelingInfo(ganttId, structureId, timestamp, nodeId, version, userKey, dateId, resources, rawKpis, RESET_REQUEST_TYPE)
    }
}
