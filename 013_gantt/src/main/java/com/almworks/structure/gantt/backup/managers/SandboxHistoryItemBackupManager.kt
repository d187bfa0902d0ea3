/*
 * Backs up and restores sandbox history items for the sandboxes selected in the backup context. On
 * export, the redo and undo JSON pass through the id converter's toBackup, and on import through
 * fromBackup. The sandbox id is passed through the restore context's mapGanttId before it is
 * written. Only full restores are applied; a partial restore skips the XML section and logs a
 * warning. Items are exported grouped by sandbox and ordered by ID.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.DcGanttIdConverter
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.SandboxHistoryItemEntityDto
import com.almworks.structure.gantt.backup.id.SandboxHistoryGanttIdConverter
import com.almworks.structure.gantt.backup.xml.BackupXmlReader
import com.almworks.structure.gantt.backup.xml.SandboxHistoryItemXmlParser
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryItemAO
import net.java.ao.DBParam
import org.slf4j.Logger

class SandboxHistoryItemBackupManager(
    restoreHelper: DBRestoreHelper,
    aoHelper: AOHelper,
    itemTypeRegistry: ItemTypeRegistry
) : AOBackupManager<HistoryItemAO, Int, SandboxHistoryItemEntityDto>(
    SandboxHistoryItemXmlParser,
    restoreHelper,
    aoHelper
) {

    override val entityClass = HistoryItemAO::class.java
    override val priority = 10110
    override val idProcessingType = IdProcessingType.MANUAL
    override val rootElementName = "historyItems"

    /**
     * Built once from the item type registry and used in both directions for the redo and undo
     * payloads.
     */
    private val conv = SandboxHistoryGanttIdConverter(DcGanttIdConverter(itemTypeRegistry))

    /**
     * On a partial restore the section is still consumed from the reader, so its content is
     * skipped rather than applied.
     */
    override fun restore(reader: BackupXmlReader, reporter: BackupErrorReporter, ctx: RestoreContext) {
        if (ctx is RestoreContext.Full) {
            super.restore(reader, reporter, ctx)
        } else {
            logger.warn { "Partial sandbox history restore is not supported yet" }
            reader.skipSection()
        }
    }

    /**
     * The DTO carries the id as a Long even though the AO key is an Int; toDBParams narrows it
     * back with toInt.
     */
    override fun fromAO(ao: HistoryItemAO) = SandboxHistoryItemEntityDto(
        ao.id.toLong(),
        ao.sandboxId,
        ao.type,
        conv.toBackup(ao.redoJson),
        conv.toBackup(ao.undoJson),
        ao.restorePreviousItemId,
        ao.restoreItemId,
        ao.userKey,
        ao.timestamp,
        ao.changesCounter
    )

    /**
     * ID is written only for a full restore, which is the only kind restore lets through. The
     * sandbox id goes through ctx.mapGanttId rather than being written as backed up.
     */
    override fun toDBParams(dto: SandboxHistoryItemEntityDto, ctx: RestoreContext) = listOfNotNull(
        if (ctx is RestoreContext.Full) DBParam("ID", dto.id.toInt()) else null,
        DBParam("C_SANDBOX_ID", ctx.mapGanttId(dto.sandboxId)),
        DBParam("C_TYPE", dto.type),
        DBParam("C_REDO", conv.fromBackup(dto.redoJson)),
        DBParam("C_UNDO", conv.fromBackup(dto.undoJson)),
        DBParam("C_RESTORE_ITEM_ID", dto.restoreItemId),
        DBParam("C_RESTORE_PREVIOUS_ITEM_ID", dto.restorePreviousItemId),
        DBParam("C_USER_KEY", dto.userKey),
        DBParam("C_TIMESTAMP", dto.timestamp),
        DBParam("C_CHANGES_COUNTER", dto.changesCounter)
    )

    /**
     * Sorting by sandbox first and then by ID keeps each sandbox's items together in ID order.
     */
    override fun createEntitySorters() = listOf(
        aoHelper.ascending("C_SANDBOX_ID"),
        aoHelper.ascending("ID")
    )

    /**
     * Only items whose C_SANDBOX_ID is in ctx.sandboxGanttIds are exported.
     */
    override fun createEntityFilter(ctx: BackupContext) =
        AOLongColumnFilter("C_SANDBOX_ID", ctx.sandboxGanttIds)

    companion object {
        private val logger: Logger = createLogger()
    }
}
