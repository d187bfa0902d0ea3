/*
 * Lazily builds the log message for the end of a manager's successful restore.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.managers.BackupManager

internal class GanttBackupProviderRestoreClosure3(private val manager: BackupManager) : () -> String {
    override fun invoke(): String = "Finished restoring ${manager.rootElementName}"
}
