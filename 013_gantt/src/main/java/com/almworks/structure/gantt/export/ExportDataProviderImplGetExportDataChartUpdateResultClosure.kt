package com.almworks.structure.gantt.export

import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.UpdateWithPermissions

/**
 * The export's chart: the latest full chart of the gantt found for the structure, as the current user sees it.
 */
internal class ExportDataProviderImplGetExportDataChartUpdateResultClosure(
    private val provider: ExportDataProviderImpl
) : (Long) -> Result<UpdateWithPermissions> {
    override fun invoke(ganttId: Long): Result<UpdateWithPermissions> {
        // A failure comes back inside the [Result] unchanged; this closure adds no handling of its
        // own.
        return provider.ganttService.getLatestChart(ganttId)
    }
}
