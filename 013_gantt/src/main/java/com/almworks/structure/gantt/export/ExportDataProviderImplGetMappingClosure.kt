package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.row.RowMapper

/**
 * An exported row's row in the structure's own forest (the row a transformation made it from).
 */
internal class ExportDataProviderImplGetMappingClosure(private val mapper: RowMapper) : (Long) -> Long {
    override fun invoke(rowId: Long): Long {
        // Each call goes to the mapper; no result is cached here.
        return mapper.mapRow(rowId)
    }
}
