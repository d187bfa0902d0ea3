/*
 * Backs up and restores Gantt data for the structure backup framework by running a list of
 * BackupManager instances, each owning one XML section named by its root element name. Backup
 * wraps the framework writer and, inside authHelper.sudo, writes each manager's section in turn,
 * using a context built for either all structures or a given set. Restore and both migrate
 * variants lead into one path that holds the AO lock, runs inside sudo, clears or trims tables
 * first, and hands each incoming section to the manager with the matching name. After all sections
 * are read, partial restores fix config IDs and then every manager's afterRestore runs. Problems
 * go to a wrapping reporter that records whether any were reported, so one summary warning can be
 * added at the end.
 */
package com.almworks.structure.gantt.backup

import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.backup.BackupReader
import com.almworks.jira.structure.api.backup.BackupWriter
import com.almworks.jira.structure.api.backup.ErrorsReporter
import com.almworks.jira.structure.api.backup.MigrationMapping
import com.almworks.jira.structure.api.backup.StructureBackupProvider
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.jira.structure.shared.util.toSet
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.db.AOLock
import com.almworks.structure.gantt.backup.managers.BackupManager
import com.almworks.structure.gantt.backup.xml.BackupXmlReader
import com.almworks.structure.gantt.backup.xml.BackupXmlWriter
import com.almworks.structure.gantt.backup.xml.XmlElementReader
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.util.GanttAuthHelper

class GanttBackupProvider(
        private val authHelper: GanttAuthHelper,
        private val i18nProvider: I18nProvider,
        private val restoreHelper: DBRestoreHelper,
        private val configRestoreHelper: GanttConfigRestoreHelper,
        private val aoLock: AOLock,
        private val structureManager: StructureManager,
        backupComponents: List<BackupManager>,
        private val ganttManager: GanttManager,
        private val jiraAgile: GreenHopperIntegration)
    : StructureBackupProvider {

    /**
     * Sorted once at construction; backup and the afterRestore loop both walk this order, so
     * sections are written in this order too.
     */
    private val backupManagers = backupComponents.sortedWith(GanttBackupProviderSpecialInlinedSortedByClosure<BackupManager>())

    /**
     * A null structureIds means a full backup of every structure, as decided in
     * createBackupContext.
     */
    override fun backup(writer: BackupWriter, structureIds: LongSet?) {
        val writerWrapper = DelegatingWriter(writer)
        authHelper.sudo {
            val context = createBackupContext(structureIds)
            for (manager in backupManagers) {
                backup(writerWrapper, manager, context)
            }
        }
    }

    override fun restore(reader: BackupReader, errorsReporter: ErrorsReporter) {
        restore(reader, errorsReporter, RestoreContext.Full)
    }

    override fun migrate(reader: BackupReader, structureIds: Map<Long, Long>, errorsReporter: ErrorsReporter) {
        restore(reader, errorsReporter, RestoreContext.Partial(structureIds, boardResolver(jiraAgile)))
    }

    /**
     * Old-to-new item IDs are recorded as strings before any section is read, so managers can
     * translate item references while restoring.
     */
    override fun migrate(reader: BackupReader, mapping: MigrationMapping, errorsReporter: ErrorsReporter) {
        val context = RestoreContext.Partial(mapping.structureIds, boardResolver(jiraAgile))
        for ((oldIdentity, newIdentity) in mapping.itemIds) {
            context.recordRestoredItemId(oldIdentity.toString(), newIdentity.toString())
        }
        restore(reader, errorsReporter, context)
    }

    /**
     * The lock is taken outside sudo and held for the whole restore, including the table cleanup
     * and the after-restore steps.
     */
    private fun restore(reader: BackupReader, reporter: ErrorsReporter, context: RestoreContext) {
        aoLock.withLock {
            authHelper.sudo(GanttBackupProviderRestoreClosure1x1(this, reader, reporter, context))
        }
    }

    /**
     * Called from the closure built in restore, so it runs with the AO lock held. If preparation
     * fails, no section is read and the failure is reported under "Gantt".
     */
    internal fun lockedRestore(reader: BackupReader, reporter: ErrorsReporter, context: RestoreContext) {
        val i18n = i18nProvider.forCurrentUser()
        val errorReporter = DelegatingErrorReporter(i18n, reporter)
        try {
            beforeRestore(context)
        } catch (e: Exception) {
            logger.error("Failed to prepare backup restoration", e)
            errorReporter.reportRestoreException("Gantt", e)
            return
        }
        // associateBy keeps the last manager when two share a root element name.
        val managersBySection = backupManagers.associateBy { it.rootElementName }
        // Remembers section names already handled; a second section with the same name is reported
        // and skipped rather than restored twice.
        val processedSections = LinkedHashSet<String>()
        val delegatingReader = DelegatingReader(reader)
        // Sections with no matching manager are reported as unknown and skipped, so the reader
        // moves on to the next section.
        reader.readSection { section ->
            val manager = managersBySection[section]
            if (manager == null) {
                logger.warn(GanttBackupProviderLockedRestoreClosure1x1(section))
                errorReporter.reportProblem(i18n.getText("s.gantt.backup.restore.section.unknown", section))
                reader.skipSection()
                return@readSection
            }
            if (!processedSections.add(section)) {
                logger.warn(GanttBackupProviderLockedRestoreClosure1x2(section))
                errorReporter.reportProblem(i18n.getText("s.gantt.backup.restore.section.duplicate", section))
                reader.skipSection()
                return@readSection
            }
            // Exceptions from a manager are caught inside this call, so one failing section does
            // not stop the remaining sections.
            restore(delegatingReader, manager, errorReporter, context)
        }
        // Config IDs are fixed before the managers' own afterRestore hooks run.
        afterRestore(context, errorReporter)
        // Each hook runs in its own try block, so a failure is reported under that manager's name
        // and the loop continues.
        for (manager in backupManagers) {
            try {
                manager.afterRestore()
            } catch (e: Exception) {
                logger.error("Failed to execute after-restore routines while restoring ${manager.rootElementName}", e)
                errorReporter.reportRestoreException(manager.rootElementName, e)
            }
        }
        // The flag is set only by problems that pass through the wrapping reporter; the summary
        // goes straight to the original reporter.
        if (errorReporter.reportedAnyErrors) {
            reporter.reportProblem(i18n.getText("s.gantt.backup.restore.warning"))
        }
    }

    private fun backup(writer: BackupXmlWriter, manager: BackupManager, context: BackupContext) {
        logger.debug { "Starting backing up ${manager.rootElementName}" }
        // writeElement wraps whatever the manager writes in the manager's root element.
        writer.writeElement(manager.rootElementName) {
            manager.backup(writer, context)
        }
        logger.debug { "Finished backing up ${manager.rootElementName}" }
    }

    /**
     * A failure is logged at debug level and reported under the manager's root element name
     * instead of being rethrown.
     */
    private fun restore(reader: BackupXmlReader, manager: BackupManager, reporter: BackupErrorReporter, context: RestoreContext) {
        logger.debug(GanttBackupProviderRestoreClosure2(manager))
        try {
            manager.restore(reader, reporter, context)
            logger.debug(GanttBackupProviderRestoreClosure3(manager))
        } catch (e: Exception) {
            logger.debug(GanttBackupProviderRestoreClosure4(manager))
            reporter.reportRestoreException(manager.rootElementName, e)
        }
    }

    /**
     * A full restore empties the plugin tables; a partial restore deletes Gantt data only for the
     * structures that cleanupGanttTables selects.
     */
    private fun beforeRestore(context: RestoreContext) {
        if (context is RestoreContext.Full) {
            restoreHelper.clearPluginTables()
        } else if (context is RestoreContext.Partial) {
            cleanupGanttTables(context)
        }
    }

    private fun cleanupGanttTables(context: RestoreContext.Partial) {
        // For example, with a mapping of 5→5 and 7→9, only structure 5 has its Gantt data deleted,
        // because it is restored onto its existing ID.
        for (structureId in context.structures.findMappedToItself()) {
            ganttManager.deleteAllForStructure(structureId)
        }
    }

    /**
     * Only a partial restore has extra work here; a full restore just logs.
     */
    private fun afterRestore(context: RestoreContext, reporter: BackupErrorReporter) {
        if (context is RestoreContext.Full) {
            logger.debug { "Finished full backup restoration" }
        } else if (context is RestoreContext.Partial) {
            fixConfigIds(context, reporter)
        }
    }

    /**
     * A failure becomes a reported problem carrying the exception message, so the rest of the
     * restore still runs.
     */
    private fun fixConfigIds(context: RestoreContext.Partial, reporter: BackupErrorReporter) {
        logger.debug(GanttBackupProviderFixConfigIdsClosure)
        try {
            configRestoreHelper.fixConfigIds(context)
        } catch (e: Exception) {
            logger.error("Failed to update config IDs", e)
            reporter.reportProblem(I18nText("s.gantt.backup.restore.configs.fix.error", e.message))
        }
    }

    /**
     * A given ID set is converted to a Set; a null set expands to every structure through
     * allStructureIds.
     */
    private fun createBackupContext(structureIds: LongSet?): BackupContext {
        return if (structureIds == null)
            BackupContext.Full(allStructureIds, boardInfoProvider(jiraAgile))
        else
            BackupContext.Partial(structureIds.toSet(), boardInfoProvider(jiraAgile))
    }

    /**
     * Queries the structure manager on each access. Failures are logged and rethrown, so the
     * backup that needs them stops.
     */
    private val allStructureIds: Set<Long>
        get() = try {
            structureManager.getAllStructures(null, true).mapToLongSet(GanttBackupProviderGetAllStructureIdsClosure)
        } catch (te: Exception) {
            logger.error("Failed to load existing structures", te)
            throw te
        }

    companion object {
        private val logger = createLogger()
    }

    /**
     * Adapts the framework BackupReader to the BackupXmlReader interface the managers read from,
     * forwarding each call.
     */
    class DelegatingReader(private val reader: BackupReader) : BackupXmlReader {
        override fun readSection(elementReader: XmlElementReader) {
            reader.readSection(elementReader::readElement)
        }

        override fun skipSection() {
            reader.skipSection()
        }

        override fun getElementText(): String? {
            return reader.elementText
        }

        override fun getAttributeValue(localName: String?): String? {
            return reader.getAttributeValue(localName)
        }
    }

    /**
     * Forwards each write unchanged to the framework writer, giving managers the BackupXmlWriter
     * interface.
     */
    class DelegatingWriter(private val writer: BackupWriter) : BackupXmlWriter {
        override fun writeStartElement(localName: String) {
            writer.writeStartElement(localName)
        }

        override fun writeEndElement() {
            writer.writeEndElement()
        }

        override fun writeElement(localName: String, text: String?) {
            writer.writeElement(localName, text)
        }

        override fun writeAttribute(localName: String, value: String) {
            writer.writeAttribute(localName, value)
        }

        override fun writeCharacters(text: String) {
            writer.writeCharacters(text)
        }
    }

    /**
     * Marks that a problem was reported, then passes the message on to the framework reporter.
     */
    class DelegatingErrorReporter(i18n: I18n, private val reporter: ErrorsReporter) : BackupErrorReporter(i18n) {
        internal var reportedAnyErrors = false

        override fun reportProblem(message: String) {
            reportedAnyErrors = true
            reporter.reportProblem(message)
        }
    }
}
