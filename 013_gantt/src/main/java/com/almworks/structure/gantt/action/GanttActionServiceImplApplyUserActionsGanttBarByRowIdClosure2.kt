/*
 * Builds a row-id-to-bar map from the latest chart data of one Gantt, suited to serve as a lazy
 * initializer.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.services.GanttChartData

internal class GanttActionServiceImplApplyUserActionsGanttBarByRowIdClosure2(
    private val service: GanttActionServiceImpl,
    private val ganttId: Long
) : () -> Map<Long, GanttBar> {
    override fun invoke(): Map<Long, GanttBar> {
        // The false flag is passed through unchanged; when no data is present the map is empty,
        // and if two bars share a row id, associateBy keeps the later one.
        return service.ganttService.getLatestData(ganttId, false)
                .map { ganttChartData: GanttChartData<GanttConfigDto> -> ganttChartData.bars.associateBy { obj: GanttBar -> obj.rowId } }
                .orElseGet { emptyMap() }
    }
}
