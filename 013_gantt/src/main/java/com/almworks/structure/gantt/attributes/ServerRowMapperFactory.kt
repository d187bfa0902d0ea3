/*
 * Builds a row mapper for a structure from the latest version of its forest and turns checked
 * structure errors into runtime errors.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.api.row.RowMapper

class ServerRowMapperFactory(val forestService: ForestService, val rowManager: RowManager) : RowMapperFactory {
    override fun getRowMapper(structureId: Long): RowMapper {
        // Any StructureException raised while fetching the forest source or its latest forest ends
        // in the catch below, so a mapper is returned only on success.
        return try {
            val baseForestSource = forestService.getForestSource(ForestSpec.unsecuredStructure(structureId))
            val baseForest = baseForestSource.latest.getForest()
            rowManager.createMapper(baseForest)
        } catch (e: StructureException) {
            // The failure is rethrown unchecked, with the structure id in the message and the
            // original exception as the cause.
            throw StructureRuntimeException("Failed to obtain a forest source, structureId: $structureId", e)
        }
    }
}
