package com.almworks.structure.gantt.perfstats

import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.perfstats.NodeInfo
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider
import com.almworks.structure.commons.perfstats.CircularBuffer
import com.almworks.structure.gantt.GanttChart
import com.almworks.structure.gantt.RowsInfoWithReason
import java.time.Instant

/**
 * Keeps the latest chart calculations of all gantts (structure, rows, why, how long the steps took), for the
 * performance audit log and `/updateStats`.
 */
class GanttUpdateObserver : UpdateObserver, PerformanceLogProvider {
    /**
     * Size is read once and defaults to 400; older lines give way to newer ones.
     */
    private val entries = CircularBuffer<String>(DarkFeatures.getInteger("structure.gantt.updateObserver.entriesCount", 400))

    override fun observe(structureId: Long, chart: GanttChart, rowsInfo: RowsInfoWithReason) {
        val rows = rowsInfo.rowsInfo
        // Full updates show their reason; partial ones count added, changed, removed and moved
        // rows.
        val kind = if (rowsInfo.isFull) "full (${rowsInfo.reason?.description})" else
            "partial (added ${rows.addedRowIds.size()}, changed ${rows.changedRowIds.size()}, removed ${rows.removedRowIds.size()}, moved ${rows.movedRowIds.size()})"
        // The entry is built as text right away, so the log keeps no reference to the chart.
        entries.add("${Instant.now()}; structure #$structureId; $kind; rows: ${rows.allRowIds.size()}; " +
            "bars: ${chart.bars.size}; dependencies: ${chart.dependencies.size}; times: ${chart.timings}")
    }

    /** The latest chart calculations, oldest first, one leaf each. */
    fun getGanttUpdates(): NodeInfo? =
        NodeInfo.branch("Gantt chart updates", PerformanceLogProvider.objectsToLeaves(entries.elements))

    /**
     * The audit log shows the same branch as getGanttUpdates.
     */
    override fun getLogs(): NodeInfo? = getGanttUpdates()
}
