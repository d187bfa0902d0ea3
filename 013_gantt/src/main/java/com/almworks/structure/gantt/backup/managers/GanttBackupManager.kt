/*
 * Backs up and restores gantt rows from the GanttAO table, selected by the structure ids in the
 * BackupContext and ordered by type, then id. Each row must pass filterForBackup to be kept, and
 * every kept gantt is added to the context as an SGID through onBackedUp. On restore, toDBParams
 * maps the structure id and the original gantt id through the RestoreContext. It writes the
 * backed-up id only on a full restore; on a partial restore, onAOCreated records which new row
 * each DTO became.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.toSGID
import com.almworks.structure.gantt.backup.dto.GanttEntityDto
import com.almworks.structure.gantt.backup.xml.GanttXmlParser
import com.almworks.structure.gantt.storage.entity.GanttAO
import net.java.ao.DBParam

internal class GanttBackupManager(
    restoreHelper: DBRestoreHelper,
    aoHelper: AOHelper
) :
    AOBackupManager<GanttAO, Long, GanttEntityDto>(
        GanttXmlParser,
        restoreHelper,
        aoHelper
    ) {
    override val rootElementName = "gantts"
    /**
     * 10010 is the lowest of the priority values set by these managers.
     */
    override val priority = 10010
    override val entityClass = GanttAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.MANUAL

    /**
     * Keeps a gantt that has no original, or one whose original is a main gantt. For example, with
     * main ids {5}, a gantt copied from 5 is kept and one copied from 7 is dropped.
     */
    override fun filterForBackup(dto: GanttEntityDto, ctx: BackupContext): Boolean {
        val originalGanttId = dto.originalGanttId
        return originalGanttId == null || originalGanttId in ctx.mainGanttIds
    }

    override fun onBackedUp(dto: GanttEntityDto, ctx: BackupContext) {
        ctx.addGantt(dto.toSGID())
    }

    /**
     * Only partial restores record the pairing, because there C_ID was left out and ao.id is the
     * id of the created row rather than dto.id.
     */
    override fun onAOCreated(dto: GanttEntityDto, ao: GanttAO, ctx: RestoreContext) {
        if (ctx is RestoreContext.Partial) {
            ctx.recordRestoredGantt(dto, ao.id)
        }
    }

    override fun toDBParams(dto: GanttEntityDto, ctx: RestoreContext): List<DBParam> {
        // A full restore keeps the backed-up id. A partial restore leaves C_ID out, and
        // listOfNotNull drops the null entry.
        val id = if (ctx is RestoreContext.Full) DBParam("C_ID", dto.id) else null

        // A null original id is written as null instead of being mapped.
        val originalGanttId = dto.originalGanttId?.let { ctx.mapGanttId(it) }
        return listOfNotNull(
            id,
            DBParam("STRUCTURE_ID", ctx.mapStructureId(dto.structureId)),
            DBParam("C_ORIGINAL_GANTT_ID", originalGanttId),
            DBParam("C_CONFIG_ID", dto.configId),
            DBParam("C_TYPE", dto.type),
            DBParam("C_CREATED_AT", dto.createdAt),
            DBParam("C_NAME", dto.name),
            DBParam("C_CREATOR", dto.creator),
            DBParam("C_SETTINGS", dto.settings),
        )
    }

    override fun fromAO(ao: GanttAO) = GanttEntityDto(
        ao.id,
        ao.structureId,
        ao.type,
        ao.createdAt,
        ao.configId,
        ao.originalGanttId,
        ao.name,
        ao.creator,
        ao.settings
    )

    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter {
        return AOLongColumnFilter("STRUCTURE_ID", ctx.structureIds)
    }

    override fun createEntitySorters(): List<AOHelper.Sort> {
        return listOf(aoHelper.ascending("C_TYPE"), aoHelper.ascending("C_ID"))
    }
}
