/*
 * Immutable result of a Gantt calculation. It keeps hidden bars private and exposes them only
 * through two accessors that merge them with the visible bars. Because it is a data class, hidden
 * bars still take part in equality and copying.
 */
package com.almworks.structure.gantt

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.graph.basic.BasicGraph
import com.almworks.structure.gantt.perfstats.GanttTimingDetails
import com.almworks.structure.gantt.resources.ResourceAllocation
import com.almworks.structure.gantt.util.Either
import com.almworks.structure.gantt.util.left
import com.almworks.structure.gantt.util.right
import com.atlassian.annotations.PublicApi

@PublicApi
data class GanttChart(
    val bars: Collection<GanttBar>,
    private val hiddenBars: Collection<HiddenBar>,
    val dependencies: Set<BarDependency>,
    val resourceAllocation: Map<ItemIdentity, ResourceAllocation>,
    val range: TimestampRange,
    val calendar: WorkCalendar,
    val basicGraph: BasicGraph,
    val attributes: Map<Long, GanttAttributes>,
    val timings: GanttTimingDetails
) {
    /**
     * Visible bars come first, wrapped as right, followed by hidden bars wrapped as left, so
     * callers tell the two kinds apart by side.
     */
    fun getAllBars(): Collection<Either<HiddenBar, GanttBar>> =
        bars.map { right<HiddenBar, GanttBar>(it) } + hiddenBars.map { left<HiddenBar, GanttBar>(it) }

    /**
     * The rows of all bars, visible and hidden.
     */
    fun collectAllRowIds(): LongSet {
        // A set, so a row that has several bars, or both a visible and a hidden bar, appears only
        // once.
        val rows = LongOpenHashSet()
        bars.forEach { rows.add(it.rowId) }
        hiddenBars.forEach { rows.add(it.rowId) }
        return rows
    }
}
