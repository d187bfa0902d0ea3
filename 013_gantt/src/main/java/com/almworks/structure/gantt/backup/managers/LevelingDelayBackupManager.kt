/*
 * Backs up and restores resource leveling delay rows, each holding a gantt id and a data value,
 * between ResourceLevelingDelaysAO and LevelingDelayEntityDto. The data passes through
 * LevelingDelayGanttIdConverter, which wraps a DcGanttIdConverter, on the way out and on the way
 * back. Unlike in the dependency manager, fromBackup here also receives the RestoreContext. Rows
 * are chosen by the context's gantt ids and sorted by gantt id only.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.DcGanttIdConverter
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.LevelingDelayEntityDto
import com.almworks.structure.gantt.backup.id.LevelingDelayGanttIdConverter
import com.almworks.structure.gantt.backup.xml.LevelingDelayXmParser
import com.almworks.structure.gantt.storage.entity.ResourceLevelingDelaysAO
import net.java.ao.DBParam

internal class LevelingDelayBackupManager(
     restoreHelper: DBRestoreHelper,
     aoHelper: AOHelper,
    itemTypeRegistry: ItemTypeRegistry
) : AOBackupManager<ResourceLevelingDelaysAO, Long, LevelingDelayEntityDto>(
    LevelingDelayXmParser, restoreHelper, aoHelper
) {
    override val rootElementName = "levelingDelays"
    override val priority = 10090
    override val entityClass = ResourceLevelingDelaysAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.AUTO
    private val conv = LevelingDelayGanttIdConverter(DcGanttIdConverter(itemTypeRegistry))

    override fun fromAO(ao: ResourceLevelingDelaysAO) = LevelingDelayEntityDto(
        ao.ganttId, conv.toBackup(ao.data)
    )

    /**
     * Only the gantt id and data columns are written; C_ID is left out. Both values depend on the
     * RestoreContext: the gantt id is remapped, and the data conversion is handed the same
     * context.
     */
    override fun toDBParams(dto: LevelingDelayEntityDto, ctx: RestoreContext) = listOf(
        DBParam("C_GANTT_ID", ctx.mapGanttId(dto.ganttId)),
        DBParam("C_DATA", conv.fromBackup(dto.data, ctx))
    )

    /**
     * Sorting is by gantt id alone, so rows that share a gantt id get no fixed relative order from
     * this sorter.
     */
    override fun createEntitySorters() = listOf(aoHelper.ascending("C_GANTT_ID"))

    override fun createEntityFilter(ctx: BackupContext) = AOLongColumnFilter("C_GANTT_ID", ctx.ganttIds)
}
