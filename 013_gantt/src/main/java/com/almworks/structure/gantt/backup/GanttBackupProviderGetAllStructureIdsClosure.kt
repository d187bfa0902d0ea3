/*
 * Maps a structure to its ID, for collecting all structure IDs.
 */
package com.almworks.structure.gantt.backup

import com.almworks.jira.structure.api.structure.Structure

internal object GanttBackupProviderGetAllStructureIdsClosure : (Structure) -> Long {
    override fun invoke(s: Structure): Long = s.id
}
