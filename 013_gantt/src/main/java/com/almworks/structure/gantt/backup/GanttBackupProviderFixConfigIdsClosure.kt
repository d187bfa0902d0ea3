/*
 * Supplies the log message for updating config IDs in restored gantts.
 */
package com.almworks.structure.gantt.backup

internal object GanttBackupProviderFixConfigIdsClosure : () -> String {
    override fun invoke(): String = "Updating config IDs in created gantts"
}
