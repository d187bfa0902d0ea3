/*
 * Lazily builds the log message for the start of a manager's restore.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.managers.BackupManager

internal class GanttBackupProviderRestoreClosure2(private val manager: BackupManager) : () -> String {
    override fun invoke(): String = "Starting restoring ${manager.rootElementName}"
}
