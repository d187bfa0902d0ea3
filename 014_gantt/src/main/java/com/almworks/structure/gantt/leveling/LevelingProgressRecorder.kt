/*
 * Receives a leveling progress value for a Gantt id, which may be null.
 */
package com.almworks.structure.gantt.leveling

interface LevelingProgressRecorder {
    fun recordProgress(ganttId: Long, progress: Byte?)
}
