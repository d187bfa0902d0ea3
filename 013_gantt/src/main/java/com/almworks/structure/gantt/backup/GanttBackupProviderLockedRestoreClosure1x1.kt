/*
 * Builds the message reporting an unknown backup section element name.
 */
package com.almworks.structure.gantt.backup

internal class GanttBackupProviderLockedRestoreClosure1x1(private val sectionName: String) : () -> String {
    override fun invoke(): String = "Unknown section element $sectionName"
}
