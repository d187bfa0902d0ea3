/*
 * Captures a snapshot baseline of a main gantt. It loads the gantt, fetches its chart from
 * DataVersion.ZERO and unwraps the full update. It then hands the present bars, the chart range,
 * the provider's item id resolver and a forest index of the gantt's structure to
 * takeSnapshotBaseline.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.exception.Gantt400Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.UpdateWithPermissions
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate

class BaselineHelperImpl(
    private val ganttManager: GanttManager,
    private val ganttService: GanttService,
    private val forestService: ForestService,
    private val serviceProviderManager: JiraGanttServiceProviderManager
) : BaselineHelper {

    override fun takeSnapshotBaselineForGantt(ganttId: Long): SnapshotBaselineData {
        val gantt = ganttManager.getExistingGantt(ganttId)
        // Only MAIN gantts can be snapshotted; any other type is rejected as a bad request.
        if (gantt.type != GanttType.MAIN) { throw Gantt400Exception(i18nText = I18nText("s.gantt.baseline.main-gantt-not-found", ganttId)) }

        val ganttChart = ganttService.getGanttChart(gantt.id, DataVersion.ZERO)
        // An invalid chart result is rethrown with its own error.
        if (!ganttChart.isValid) { throw GanttException(ganttChart.error) }

        // Both casts assume that a chart requested from DataVersion.ZERO arrives as a FullUpdate
        // wrapped in UpdateWithPermissions; any other shape fails with a ClassCastException.
        val ganttChartResult = (ganttChart.result!! as UpdateWithPermissions).update
        val fullUpdate = ganttChartResult as VersionedGanttChartUpdate.FullUpdate

        val serviceProvider = serviceProviderManager.getServiceProvider(gantt)
        return takeSnapshotBaseline(
            fullUpdate.bars.values().mapNotNull { it.barOrNull },
            fullUpdate.range,
            serviceProvider.itemIdResolver,
            createForestIndexSupplier(gantt.structureId, forestService)
        )
    }
}
