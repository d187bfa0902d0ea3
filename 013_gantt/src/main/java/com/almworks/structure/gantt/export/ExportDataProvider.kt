/*
 * Declares the suspendable entry point that gathers everything needed to export a structure's
 * Gantt chart and wraps it in a Result.
 */
package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.structure.gantt.rest.data.RestExportDataDto
import com.almworks.structure.gantt.services.Result

interface ExportDataProvider {
    suspend fun getExportData(structureId: Long, exportForestSpec: ForestSpec, params: ExportParams): Result<RestExportDataDto>
}
