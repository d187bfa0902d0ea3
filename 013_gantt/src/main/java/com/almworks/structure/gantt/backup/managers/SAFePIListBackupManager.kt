/*
 * Backs up and restores PI list rows through the AOBackupManager base, converting between PIListAO
 * and PIListDto. A full restore writes each row with its backed-up id. A partial restore postpones
 * every DTO in restoreSingle and handles the batch in processPostponed, which reuses an existing
 * list with the same id and content or else creates a new row. Either way, the context records
 * which database id each backup id now maps to. Lists are exported unfiltered, ordered by C_ID.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.BackupException
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.PIListDto
import com.almworks.structure.gantt.backup.xml.PIListXmlParser
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.storage.entity.PIListAO
import net.java.ao.DBParam
import org.slf4j.Logger

class SAFePIListBackupManager(
    restoreHelper: DBRestoreHelper,
    aoHelper: AOHelper
) : AOBackupManager<PIListAO, Long, PIListDto>(
    PIListXmlParser,
    restoreHelper,
    aoHelper
) {

    override val rootElementName: String = "safePILists"
    override val priority: Int = 10030
    override val entityClass: Class<PIListAO> = PIListAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.MANUAL

    /**
     * In a partial restore nothing is written here: the DTO is held in the context until
     * processPostponed, so existing lists are loaded and matched once for the whole batch.
     */
    override fun restoreSingle(dto: PIListDto, reporter: BackupErrorReporter, ctx: RestoreContext) {
        if (ctx is RestoreContext.Partial) {
            logger.debug { "Postponed piList ${dto.toDebugString()}" }
            ctx.postpone(dto)
        } else {
            super.restoreSingle(dto, reporter, ctx)
        }
    }

    /**
     * C_ID is set only on a full restore; in a partial restore the database assigns the id and
     * onAOCreated records it. listOfNotNull drops the null placeholder.
     */
    override fun toDBParams(dto: PIListDto, ctx: RestoreContext) = listOfNotNull(
        if (ctx is RestoreContext.Full) DBParam("C_ID", dto.id) else null,
        DBParam("C_NAME", dto.name),
        DBParam("C_INCREMENTS", dto.increments)
    )

    override fun fromAO(ao: PIListAO): PIListDto = ao.run {
        PIListDto(
            id = id,
            name = name,
            increments = increments
        )
    }

    override fun processPostponed(reporter: BackupErrorReporter, ctx: RestoreContext) {
        // Only partial restores postpone lists, so any other context has nothing queued here.
        if (ctx !is RestoreContext.Partial) return

        val backedUpPILists = ctx.processPostponed(PIListDto::class.java)

        if (backedUpPILists.isEmpty()) {
            logger.debug { "No postponed PILists to restore" }
            return
        }

        // A backup list is reused only when an existing list has the same id and also an equal
        // name and increments; for example, backup id 5 named "A" against existing id 5 named "B"
        // leads to a new row.
        val existingPILists = loadExistingPILists().associateBy { it.id }

        for (backupPIList in backedUpPILists) {
            val existing = existingPILists[backupPIList.id]
            if (existing != null && isSameContent(existing, backupPIList)) {
                logger.debug { "Using existing piList for ${backupPIList.toDebugString()}" }
                // The existing row is kept as is, so the backup id maps to itself.
                ctx.recordRestoredPIList(backupPIList.id, backupPIList.id)
                continue
            }
            logger.debug { "Not found matching existing piList for ${backupPIList.toDebugString()}" }
            create(backupPIList, reporter, ctx)
        }
    }

    /**
     * Only partial restores need the mapping, because a full restore keeps the backed-up id.
     */
    override fun onAOCreated(dto: PIListDto, ao: PIListAO, ctx: RestoreContext) {
        if (ctx is RestoreContext.Partial) {
            ctx.recordRestoredPIList(dto.id, ao.id)
        }
    }

    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter? =
        null // do not filter lists

    override fun createEntitySorters(): List<AOHelper.Sort> =
        listOf(aoHelper.ascending("C_ID"))

    /**
     * Reads every PI list row; any failure is logged and rethrown as a BackupException with a
     * localized message, which stops processPostponed.
     */
    private fun loadExistingPILists(): List<PIListDto> {
        try {
            return aoHelper.find(PIListAO::class.java)
                .map { fromAO(it) }

        } catch (e: Exception) {
            logger.error("Failed to load piLists", e)
            throw BackupException(I18nText("s.gantt.backup.restore.piLists.load.error", e.message), e)
        }
    }

    companion object {

        private val logger: Logger = createLogger()

        /**
         * Ids are not compared here because the caller already looked the list up by id.
         */
        private fun isSameContent(list1: PIListDto, list2: PIListDto): Boolean =
            list1.name == list2.name && list1.increments == list2.increments
    }
}
