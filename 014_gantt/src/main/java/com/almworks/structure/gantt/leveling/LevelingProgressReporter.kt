/*
 * Accepts the current leveling progress as a byte.
 */
package com.almworks.structure.gantt.leveling

interface LevelingProgressReporter {
    fun reportProgress(progress: Byte)
}
