/*
 * Copies gantt bar dependency rows between the BarDependencyAO table and DependencyEntityDto for
 * backup and restore. On backup, fromAO turns each row's source and target item ids into their
 * backup form with DcGanttIdConverter. On restore, toDBParams converts those ids back and remaps
 * the gantt id through the RestoreContext. Rows are selected by the gantt ids in the BackupContext
 * and read in gantt order, then row order.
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
import com.almworks.structure.gantt.backup.dto.DependencyEntityDto
import com.almworks.structure.gantt.backup.xml.DependencyXmlParser
import com.almworks.structure.gantt.storage.entity.BarDependencyAO
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

internal class DependencyBackupManager(
     restoreHelper: DBRestoreHelper,
     aoHelper: AOHelper,
    itemTypeRegistry: ItemTypeRegistry
) :
    AOBackupManager<BarDependencyAO, Long, DependencyEntityDto>(
        DependencyXmlParser,
        restoreHelper,
        aoHelper
    ) {
    override val rootElementName = "dependencies"
    override val priority = 10050
    override val entityClass = BarDependencyAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.AUTO
    /**
     * One converter is used in both directions, so the item ids written on restore are whatever
     * fromBackup returns for the backed-up form.
     */
    private val conv = DcGanttIdConverter(itemTypeRegistry)

    override fun fromAO(ao: BarDependencyAO) = DependencyEntityDto(
        ao.ganttId,
        conv.toBackup(ao.sourceItemId),
        conv.toBackup(ao.targetItemId), ao.type, ao.mask, ao.lagTime
    )

    override fun toDBParams(dto: DependencyEntityDto, ctx: RestoreContext): List<DBParam> {
        val sourceItemId = conv.fromBackup(dto.sourceItemId)
        val targetItemId = conv.fromBackup(dto.targetItemId)

        // C_ID is not among the written columns. Each hash is a SHA-1 hex string taken over the
        // converted id, the same string that goes into the matching id column.
        return listOf(
            DBParam("C_GANTT_ID", ctx.mapGanttId(dto.ganttId)),
            DBParam("C_SOURCE_ITEM_ID", sourceItemId),
            DBParam(
                "C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceItemId)
            ),
            DBParam("C_TARGET_ITEM_ID", targetItemId),
            DBParam(
                "C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetItemId)
            ),
            DBParam("C_TYPE", dto.type),
            DBParam("C_MASK", dto.mask),
            DBParam("C_LAG_TIME", dto.lagTime)
        )
    }

    /**
     * Rows within one gantt are ordered by row id, so the read order stays fixed.
     */
    override fun createEntitySorters() = listOf(aoHelper.ascending("C_GANTT_ID"), aoHelper.ascending("C_ID"))

    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter {
        return AOLongColumnFilter("C_GANTT_ID", ctx.ganttIds)
    }
}
