/*
 * Backs up and restores sandbox history tree rows through the generic AO backup manager, which
 * gets the XML root name, priority, entity class and id handling from this class. This class
 * supplies the conversion from a row to a DTO and from a DTO to column values. Backup selects only
 * rows whose sandbox id is in the context's sandbox Gantt ids, sorted by ascending sandbox id.
 * Restore runs only under a full restore context.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.SandboxHistoryTreeEntityDto
import com.almworks.structure.gantt.backup.xml.BackupXmlReader
import com.almworks.structure.gantt.backup.xml.SandboxHistoryTreeXmlParser
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryTreeAO
import net.java.ao.DBParam
import org.slf4j.Logger

class SandboxHistoryTreeBackupManager(restoreHelper: DBRestoreHelper, aoHelper: AOHelper) :
    AOBackupManager<HistoryTreeAO, Long, SandboxHistoryTreeEntityDto>(SandboxHistoryTreeXmlParser, restoreHelper, aoHelper) {

    override val rootElementName: String = "historyTrees"
    override val priority: Int = 10100
    override val entityClass: Class<HistoryTreeAO> = HistoryTreeAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.AUTO

    /**
     * Only a RestoreContext.Full reaches the base restore. For any other context a warning is
     * logged and the section is skipped, so none of its rows are written.
     */
    override fun restore(reader: BackupXmlReader, reporter: BackupErrorReporter, ctx: RestoreContext) {
        if (ctx is RestoreContext.Full) {
            super.restore(reader, reporter, ctx)
        } else {
            logger.warn { "Partial sandbox history tree restore is not supported yet" }
            reader.skipSection()
        }
    }

    override fun fromAO(ao: HistoryTreeAO) = SandboxHistoryTreeEntityDto(ao.sandboxId, ao.version, ao.currentItemId, ao.currentChangesCounter,
        ao.tree)

    /**
     * Only the sandbox id goes through ctx.mapGanttId, so the restored row refers to the sandbox
     * id in the target. Version, current item id, changes counter and tree are written exactly as
     * they were backed up.
     */
    override fun toDBParams(dto: SandboxHistoryTreeEntityDto, ctx: RestoreContext) =
        listOf(
            DBParam("C_SANDBOX_ID", ctx.mapGanttId(dto.sandboxId)),
            DBParam("C_VERSION", dto.version),
            DBParam("C_CURRENT_ITEM_ID", dto.currentItemId),
            DBParam("C_CURRENT_CHANGES_COUNTER", dto.currentChangesCounter),
            DBParam("C_TREE", dto.tree)
        )

    /**
     * Keeps only rows whose C_SANDBOX_ID is among ctx.sandboxGanttIds, so history trees of other
     * sandboxes stay out of the backup.
     */
    override fun createEntityFilter(ctx: BackupContext) =
        AOLongColumnFilter("C_SANDBOX_ID", ctx.sandboxGanttIds)

    override fun createEntitySorters(): List<AOHelper.Sort> = listOf(aoHelper.ascending("C_SANDBOX_ID"))

    companion object {
        private val logger: Logger = createLogger()
    }
}
