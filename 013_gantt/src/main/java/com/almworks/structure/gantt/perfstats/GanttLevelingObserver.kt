package com.almworks.structure.gantt.perfstats

import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.leveling.LevelingInfo
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.cluster.ClusterManager
import java.time.Instant

/**
 * Keeps the last resource levelings (how they ended, how long they took) for the performance log.
 */
class GanttLevelingObserver(private val clusterManager: ClusterManager) : LevelingObserverAdapter() {
    private val entries = java.util.ArrayDeque<LevelingPerformanceEntry>()
    /**
     * Read once when the observer is built; the default is 100.
     */
    private val capacity = DarkFeatures.getInteger("structure.gantt.levelingObserver.entriesCount", 100)

    /**
     * Any invalid result counts as FAILED; only onCanceled records CANCELED.
     */
    override fun onFinished(info: LevelingInfo, result: Result<AppliedEffectBatch>) =
        add(LevelingPerformanceEntry.of(info, if (result.isValid) FinishStatus.FINISHED else FinishStatus.FAILED, clusterManager))

    override fun onCanceled(info: LevelingInfo, canceledBy: String?) =
        add(LevelingPerformanceEntry.of(info, FinishStatus.CANCELED, clusterManager, canceledBy))

    /**
     * Returns a copy taken under the lock, so callers can iterate while levelings finish.
     */
    fun getEntries(): List<LevelingPerformanceEntry> = synchronized(entries) { entries.toList() }

    private fun add(entry: LevelingPerformanceEntry) = synchronized(entries) {
        entries.addLast(entry)
        // The oldest entries are dropped first. With a capacity of 100, the 101st entry drops the
        // first.
        while (entries.size > capacity) entries.removeFirst()
    }

    companion object {
        fun formatTimestamp(timestamp: Long): String = Instant.ofEpochMilli(timestamp).toString()
    }
}
