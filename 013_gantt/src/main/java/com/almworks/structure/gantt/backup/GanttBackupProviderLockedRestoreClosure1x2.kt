/*
 * Builds the message reporting a repeated backup section element name.
 */
package com.almworks.structure.gantt.backup

internal class GanttBackupProviderLockedRestoreClosure1x2(private val sectionName: String) : () -> String {
    override fun invoke(): String = "Duplicate section element $sectionName"
}
