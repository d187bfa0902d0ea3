/*
 * Immutable public view of a gantt chart: a data class whose getters return the constructor
 * values. The companion factory builds it from a stored Gantt. It adds the resolved config name,
 * converts the creation timestamp to a zoned time, and fills in a missing creator.
 */
package com.almworks.structure.gantt.api.gantt

import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.gantt.Gantt
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime

data class GanttChartImpl(
    private val id: Long,
    private val structureId: Long,
    private val name: String?,
    private val configId: Long,
    private val configName: String,
    private val startDate: LocalDate,
    private val createdAt: ZonedDateTime,
    private val creator: String,
) : GanttChart {
    override fun getId(): Long = id

    override fun getConfigId(): Long = configId

    override fun getStructureId(): Long = structureId

    override fun getName(): String? = name

    override fun getConfigName(): String = configName

    override fun getStartDate(): LocalDate = startDate

    override fun getCreatedAt(): ZonedDateTime = createdAt

    override fun getCreator(): String = creator

    companion object {
        fun of(
            gantt: Gantt,
            configName: String,
            zoneProvider: ZoneProvider,
            getCreatorFallback: (gantt: Gantt) -> String,
        ): GanttChart {
            // createdAt is read as epoch milliseconds and placed in the provider's system zone.
            // For example, 0 becomes 1970-01-01T00:00Z in a UTC zone. getCreatorFallback is called
            // only when gantt.creator is null.
            return GanttChartImpl(
                gantt.id,
                gantt.structureId,
                gantt.name,
                gantt.configId,
                configName,
                gantt.startDate,
                Instant.ofEpochMilli(gantt.createdAt).atZone(zoneProvider.systemZone),
                gantt.creator ?: getCreatorFallback(gantt),
            )
        }
    }
}
