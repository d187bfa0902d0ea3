package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.agile.GanttSprintScheduler
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.services.change.GanttChange

/**
 * The outermost attribute provider of a gantt: a manually scheduled row of a slice that schedules by sprints, whose
 * sprint the gantt's sprint scheduler places on its board, gets the sprint's dates as its manual start and finish
 * (the start day, and the day after the sprint's adjusted end day; calendar dates, the same in every zone) and is
 * marked as using its sprint. Manual dates of its own win unless the slice prefers sprints. Other rows pass through.
 */
class GanttSprintAwareAttributeProvider(
    private val delegate: BarAttributeProvider,
    private val config: Config<GanttConfigDto>,
    private val sprintScheduler: GanttSprintScheduler
) : BarAttributeProvider {

    /**
     * Rows with no scheduled sprint, or whose sprint lacks a start or adjusted end date, keep the
     * delegate's attributes unchanged.
     */
    override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> {
        val attributes = delegate.getAttributes(rows)
        val sprintAware = LinkedHashMap<Long, GanttAttributes>()
        for ((rowId, rowAttributes) in attributes) {
            val sprint = scheduledSprint(rowId, rowAttributes) ?: continue
            val start = sprint.startDate ?: continue
            val end = sprint.adjustedEndDate ?: continue
            // The end day counts as worked, so the finish is the next midnight: a sprint ending on
            // day 10 finishes at the start of day 11.
            sprintAware[rowId] = GanttAttributesBuilder.of(rowAttributes)
                .start(ManualDateTime(start.atStartOfDay(), ZoneType.FLOATING))
                .finish(ManualDateTime(end.plusDays(1).atStartOfDay(), ZoneType.FLOATING))
                .useSprint(true)
                .build()
        }
        // Entries of sprintAware replace the delegate's for the same rows; with none, the
        // delegate's map is returned as it is.
        return if (sprintAware.isEmpty()) attributes else attributes + sprintAware
    }

    /**
     * The cheap checks on the row's own attributes come first; the config and the sprint scheduler
     * are reached only when they pass.
     */
    private fun scheduledSprint(rowId: Long, attributes: GanttAttributes): Sprint? {
        val sprintId = attributes.sprintId ?: return null
        val boardId = attributes.rapidViewId ?: return null
        if (attributes.isAutoScheduled) return null
        val settings = config.getSchedulingSettings(rowId)
        if (!settings.isSprintUsed) return null
        // A row with any manual date of its own keeps it unless the slice prefers sprints.
        if ((attributes.manualStart != null || attributes.manualFinish != null) && !settings.isSprintPreferred) return null
        // A sprint the scheduler does not place on that board gives null, so the row passes
        // through.
        return sprintScheduler.scheduleSprints(boardId).firstOrNull { it.sprintId == sprintId }
    }

    override suspend fun update(change: GanttChange): Result<GanttChange>? = delegate.update(change)

    override fun canApply(change: EstimateChange): Boolean = delegate.canApply(change)
}
