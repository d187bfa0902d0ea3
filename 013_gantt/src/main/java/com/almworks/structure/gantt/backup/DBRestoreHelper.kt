/*
 * Declares the database operations a restore needs: clearing the plugin's user-data tables, and
 * enabling or disabling manual ID processing for a given entity class. Each operation may throw
 * StorageSubsystemException.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.commons.db.StorageSubsystemException
import net.java.ao.RawEntity

interface DBRestoreHelper {

    /**
     * Clears all plugin tables containing user-specific data.
     */
    @Throws(StorageSubsystemException::class)
    fun clearPluginTables()
    @Throws(StorageSubsystemException::class)
    fun enableManualIDsProcessing(clazz: Class<out RawEntity<*>>)
    @Throws(StorageSubsystemException::class)
    fun disableManualIDsProcessing(clazz: Class<out RawEntity<*>>)
}
