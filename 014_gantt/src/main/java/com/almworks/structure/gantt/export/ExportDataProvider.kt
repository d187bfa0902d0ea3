/*
 * Declares the contract for asynchronously building export data for a structure and forest spec,
 * wrapped in a Result of a RestExportData subtype.
 */
package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.structure.gantt.rest.data.RestExportData
import com.almworks.structure.gantt.services.Result

interface ExportDataProvider<ExportDataDto: RestExportData<*>> {
    suspend fun getExportData(structureId: Long, exportForestSpec: ForestSpec, params: ExportParams): Result<ExportDataDto>
}
