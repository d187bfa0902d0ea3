/*
 * Keeps the latest leveling progress in memory. Each ping writes that value under ganttId through
 * the property service and returns true.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.pinger.Pinger

class LevelingProgressReporterImpl(
    private val ganttId: Long,
    private val levelingPropertyService: LevelingPropertyService
) : LevelingProgressReporter, Pinger.Pingable {
    /**
     * Volatile, so that a value set by reportProgress is visible to ping when it runs on another
     * thread.
     */
    @Volatile
    private var progressValue: Byte = 0.toByte()

    override fun reportProgress(progress: Byte) {
        this.progressValue = progress
    }

    override fun ping(now: Long): Boolean {
        levelingPropertyService.recordProgress(ganttId, progressValue)
        return true
    }
}
