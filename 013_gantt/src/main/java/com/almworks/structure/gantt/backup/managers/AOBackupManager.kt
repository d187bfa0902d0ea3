/*
 * Backs up Active Objects entities of one class to XML and restores them from XML. During backup,
 * select streams the entities, either in chunks of a filter's ids or all at once, each query
 * ordered by the subclass's sorters. Each entity is converted to a DTO, and empty or filtered-out
 * DTOs are skipped. The rest are written by the parser, then the onBackedUp hook runs. Restore
 * reads parsed results inside a window of manual ID processing when one is required, creates an
 * entity per successful DTO, and then runs postponed work.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.BackupException
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.EntityDto
import com.almworks.structure.gantt.backup.forEachChunk
import com.almworks.structure.gantt.backup.id.GanttIdConverterException
import com.almworks.structure.gantt.backup.xml.BackupXmlParser
import com.almworks.structure.gantt.backup.xml.BackupXmlReader
import com.almworks.structure.gantt.backup.xml.BackupXmlWriter
import com.almworks.structure.gantt.backup.xml.EntityParseResult
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import net.java.ao.DBParam
import net.java.ao.EntityStreamCallback
import net.java.ao.Query
import net.java.ao.RawEntity

/**
 * T is the entity with key type K, and E is its DTO; subclasses supply the entity class, the ID
 * mode, conversion in both directions, and the filter and sorters used for selection.
 */
abstract class AOBackupManager<T : RawEntity<K>, K, E: EntityDto>(
    private val parser: BackupXmlParser<E>,
    private val restoreHelper: DBRestoreHelper,
    protected val aoHelper: AOHelper
) : BackupManager {

    companion object {
        internal val logger = createLogger()
    }

    protected abstract val entityClass: Class<T>

    protected abstract val idProcessingType: IdProcessingType

    @Throws(GanttIdConverterException::class, BackupException::class)
    protected abstract fun fromAO(ao: T): E

    /**
     * The default ignores the context; override it when conversion needs backup-wide state.
     */
    @Throws(GanttIdConverterException::class, BackupException::class)
    protected open fun fromAO(ao: T, ctx: BackupContext) = fromAO(ao)

    @Throws(GanttIdConverterException::class, BackupException::class)
    protected abstract fun toDBParams(dto: E, ctx: RestoreContext): List<DBParam>

    /**
     * A filter that'll be used to choose what entities to back up.
     * Optional. If null is returned, the manager will back up all the entities.
     */
    protected abstract fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter?

    protected abstract fun createEntitySorters(): List<AOHelper.Sort>

    /**
     * Override to filter out certain entities from backup.
     */
    protected open fun filterForBackup(dto: E, ctx: BackupContext) = true

    /**
     * Runs only after the DTO has been written, so it never sees empty or filtered-out DTOs.
     */
    protected open fun onBackedUp(dto: E, ctx: BackupContext) {}

    /**
     * Called once after the whole XML stream is read; finishRestoration catches anything it throws
     * and reports it under rootElementName instead of propagating it.
     */
    @Throws(BackupException::class)
    protected open fun processPostponed(reporter: BackupErrorReporter, ctx: RestoreContext) {}

    /**
     * Gets the freshly created entity; it is not reached if toDBParams or aoHelper.create throws.
     */
    protected open fun onAOCreated(dto: E, ao: T, ctx: RestoreContext) {}

    override fun backup(writer: BackupXmlWriter, ctx: BackupContext) {

        // A conversion or backup error for one entity is logged and that entity is dropped, while
        // the stream continues; other exception types are not caught here.
        select(ctx) { ao ->
            try {
                backupSingle(fromAO(ao, ctx), writer, ctx)
            } catch (ex: GanttIdConverterException) {
                logger.error("Could not convert GanttId in ${parser.elementName}", ex)
            } catch (bex: BackupException) {
                logger.error("Could not back up ${parser.elementName}", bex)
            }
        }

    }

    override fun restore(reader: BackupXmlReader, reporter: BackupErrorReporter,ctx: RestoreContext) {
        // Parsing and postponed processing both run inside this wrapper, so manual ID handling
        // stays enabled until postponed work finishes.
        withRequiredIDProcessing(ctx) {
            parser.readAll(reader, reporter, ctx) { result ->
                when (result) {
                    is EntityParseResult.Skip -> {debug(logger) { "Skipping ${result.toDebugString()}" }}
                    is EntityParseResult.Success -> {
                        restoreSingle(result.dto as E, reporter, ctx)
                    }
                }

            }
            // Runs after readAll returns, so postponed work can rely on every parsed DTO having
            // been through restoreSingle.
            finishRestoration(reporter, ctx)
        }
    }

    @Throws(BackupException::class)
    protected open fun restoreSingle(dto: E, reporter: BackupErrorReporter, ctx: RestoreContext) {
        create(dto, reporter, ctx)
    }

    protected fun create(dto: E, reporter: BackupErrorReporter, ctx: RestoreContext) {
        debug(logger) { "Creating ${dto.toDebugString()}" }
        // Every exception is caught here, so one bad DTO is logged and reported under the parser's
        // element name without stopping the remaining restore.
        try {
            val params = toDBParams(dto, ctx)
            onAOCreated(dto, aoHelper.create(entityClass, *params.toTypedArray()), ctx)

        } catch (e: Exception) {
            logger.error("Failed to restore ${dto.toDebugString()}", e)
            reporter.reportRestoreException(parser.elementName, e)
        }
    }

    protected fun delete(filter: AOLongColumnFilter) {

        // Returning early on an empty id set avoids issuing a delete with no ids to match.
        if (filter.ids.isEmpty()) {
            debug(logger) { "No ${filter.columnName} values to delete $rootElementName for" }
            return
        }

        debug(logger) { "Deleting $rootElementName for ${filter.columnName} in ${filter.ids.joinToString()}" }

        // One delete is issued per chunk of ids produced by forEachChunk.
        filter.forEachChunk { where ->
            aoHelper.delete(entityClass, where)
        }

    }

    private fun backupSingle(dto: E, writer: BackupXmlWriter, ctx: BackupContext) {
        // Emptiness is checked before the subclass filter, so filterForBackup only sees non-empty
        // DTOs.
        if (dto.isEmpty()) {
            debug(logger) { "Skipping empty ${dto.toDebugString()}" }
            return
        }

        if (!filterForBackup(dto, ctx)) {
            debug(logger) { "Skipping filtered out ${dto.toDebugString()}" }
            return
        }


        debug(logger) { "Backing up ${dto.toDebugString()}" }
        parser.write(writer, dto)
        onBackedUp(dto, ctx)
    }

    private fun finishRestoration(reporter: BackupErrorReporter, ctx: RestoreContext) {
        try {
            processPostponed(reporter, ctx)
        } catch (e: Exception) {
            logger.error("Failed to process postponed $rootElementName", e)
            reporter.reportRestoreException(rootElementName, e)
        }
    }

    private fun select(ctx: BackupContext, callback: EntityStreamCallback<T, K>) {
        // Order by all the requested sorters
        val sortClause = createEntitySorters().joinToString(", ") { it.toString() }

        // With a filter, select in chunks of the filter's ids; without one, select all the entities
        val filter = createEntityFilter(ctx)
        // Each chunk runs its own ordered query, so ordering holds within a chunk but not across
        // chunks.
        if (filter != null) {
            filter.forEachChunk { whereCriteria ->
                val query = aoHelper.selectWhere(entityClass, true, whereCriteria).order(sortClause)
                aoHelper.stream(entityClass, query, callback)
            }
        } else {
            val query = aoHelper.selectAllFields(entityClass).order(sortClause)
            aoHelper.stream(entityClass, query, callback)
        }
    }

    private fun withRequiredIDProcessing(ctx: RestoreContext, action: () -> Unit) {
        // Manual IDs are enabled only when the type is not AUTO and the restore is not partial;
        // for example, a full restore of a non-AUTO manager enables them, while a partial restore
        // runs the action directly.
        if (idProcessingType != IdProcessingType.AUTO && ctx !is RestoreContext.Partial) {
            restoreHelper.enableManualIDsProcessing(entityClass)
            // The finally block disables manual ID processing even when the action throws, so the
            // entity class is not left in manual mode.
            try {
                action()
            } finally {
                restoreHelper.disableManualIDsProcessing(entityClass)
            }
        } else {
            action()
        }
    }

}
