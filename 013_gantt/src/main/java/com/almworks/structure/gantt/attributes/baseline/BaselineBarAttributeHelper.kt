/*
 * Turns a stored baseline bar into the start and finish values shown for the baseline, and matches
 * current gantt bars against the snapshot data. Milestone bars take both start and finish from one
 * milestone rule, so a milestone's start always equals its finish. Other bars keep the raw start
 * and pass the finish through getPrevDayIfDayStart in the viewer's zone.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.attributes.getPrevDayIfDayStart
import com.almworks.structure.gantt.baseline.BaselineBar
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.SnapshotBaselineData
import com.almworks.structure.gantt.baseline.merge
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.storage.index.ForestIndexSupplier
import com.atlassian.fugue.Either
import java.time.ZoneId

class BaselineBarAttributeHelper(
    val baselineInfo: BaselineInfo,
    private val baselineData: SnapshotBaselineData,
    private val itemIdResolver: GanttItemIdResolver,
    private val forestService: ForestService,
) {
    fun start(baselineBar: BaselineBar, viewZone: ZoneId) =
        if (baselineBar.type == BarType.MILESTONE) {
            milestone(baselineBar, viewZone)
        } else {
            baselineBar.start
        }

    fun finish(baselineBar: BaselineBar, viewZone: ZoneId) =
        if (baselineBar.type == BarType.MILESTONE) {
            milestone(baselineBar, viewZone)
        } else {
            getPrevDayIfDayStart(viewZone, baselineBar.finish)
        }

    /**
     * Wraps the forest of structureId from getUnsecuredForestSource in a ForestIndexSupplier and
     * passes it, with the id resolver, to the snapshot's merge, which returns bars keyed by Long.
     */
    fun merge(bars: Collection<GanttBar>, structureId: Long): Map<Long, BaselineBar> =
        baselineData.merge(
            bars,
            itemIdResolver,
            ForestIndexSupplier(Either.right(GanttUtils.getUnsecuredForestSource(structureId, forestService))),
        )

    /**
     * If isMilestoneAtSameDayStart is set, the raw finish is kept; otherwise the finish goes
     * through getPrevDayIfDayStart, as a normal bar's finish does.
     */
    private fun milestone(baselineBar: BaselineBar, viewZone: ZoneId): Long = when {
        !baselineBar.isMilestoneAtSameDayStart -> getPrevDayIfDayStart(viewZone, baselineBar.finish)
        else -> baselineBar.finish
    }
}
