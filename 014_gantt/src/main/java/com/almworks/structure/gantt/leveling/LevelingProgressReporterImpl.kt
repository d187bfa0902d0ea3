/*
 * Stores the last reported progress and forwards it to the recorder for its Gantt id on each ping.
 * The field is volatile, so a ping sees the latest report.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.pinger.Pinger

class LevelingProgressReporterImpl(
    private val ganttId: Long,
    private val progressRecorder: LevelingProgressRecorder
) : LevelingProgressReporter, Pinger.Pingable {

    @Volatile
    private var progressValue: Byte = 0

    override fun ping(now: Long): Boolean {
        progressRecorder.recordProgress(ganttId, progressValue)
        return true
    }

    override fun reportProgress(progress: Byte) {
        progressValue = progress
    }
}
