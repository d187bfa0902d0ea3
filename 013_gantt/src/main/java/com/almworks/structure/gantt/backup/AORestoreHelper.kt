/*
 * Performs the database steps of a restore by delegating to the structure database provider. It
 * recreates the user-data tables and switches manual ID processing on or off for a given entity
 * class. Provider failures are logged and rethrown as StorageSubsystemException.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.commons.db.StorageSubsystemException
import com.almworks.structure.commons.db.StructureDatabaseProvider
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import net.java.ao.RawEntity

class AORestoreHelper(private val dbProvider: StructureDatabaseProvider) : DBRestoreHelper {

    override fun clearPluginTables() {
        dbProvider.recreateTablesWithUserData()
    }

    override fun enableManualIDsProcessing(clazz: Class<out RawEntity<*>>) {
        logger.debug { "Enabling manual IDs processing for $clazz" }
        try {
            dbProvider.enableManualIDsProcessing(clazz)
        } catch (e: Exception) {
            // If enabling fails part way, a disable is attempted so the class is not left half
            // switched. A failure of that disable is only logged, so the original exception is the
            // one that is rethrown.
            logger.error("Failed to enable manual IDs processing for $clazz", e)
            try {
                dbProvider.disableManualIDsProcessing(clazz)
            } catch (e: Exception) {
                logger.error("Failed to re-disable manual IDs processing on error for $clazz", e)
            }
            // The original enable failure is wrapped, not the cleanup failure.
            throw StorageSubsystemException(e)
        }
    }

    override fun disableManualIDsProcessing(clazz: Class<out RawEntity<*>>) {
        logger.debug { "Disabling manual IDs processing for $clazz" }
        try {
            dbProvider.disableManualIDsProcessing(clazz)
        } catch (e: Exception) {
            logger.error("Failed to disable manual IDs processing for $clazz", e)
            // Unlike enable, there is no rollback here; the failure is logged and wrapped.
            throw StorageSubsystemException(e)
        }
    }

    companion object {
        private val logger = createLogger(this)
    }
}
