/*
 * Lazily builds the log message for a manager's failed restore.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.managers.BackupManager

internal class GanttBackupProviderRestoreClosure4(private val manager: BackupManager) : () -> String {
    override fun invoke(): String = "Failed restoring ${manager.rootElementName}"
}
