/*
 * Records the outcome of one leveling run as an immutable entry and renders it as a one-line
 * details string. The companion factory copies the run's identifiers, user, version and options
 * from a LevelingInfo, and decides whether the node id is kept. The finish time is taken when the
 * entry is built.
 */
package com.almworks.structure.gantt.perfstats

import com.almworks.structure.gantt.leveling.LevelingInfo
import com.atlassian.jira.cluster.ClusterManager

data class LevelingPerformanceEntry(val structureId: Long, val ganttId: Long,
                                    val startTimestamp: Long, val nodeId: String?,
                                    val version: Long, val userKey: String,
                                    val finishStatus: FinishStatus,
                                    val canceledBy: String? = null,
                                    val options: Map<String, String>,
                                    val finishTimestamp: Long = System.currentTimeMillis()) {

  /**
   * Both timestamps are in the same clock units, so the difference is the run's duration; for
   * example, a start of 1000 and a finish of 1750 give 750.
   */
  fun deltaTime(): Long {
    return finishTimestamp - startTimestamp
  }

  override fun toString(): String {
    // The nodeID and cancelledBy segments are left out entirely when their values are null, and
    // options is the last field, so no trailing comma comes before the closing brace.
    return "Details {" +
        (if (nodeId != null) "nodeID=$nodeId," else "") +
        "status=$finishStatus, " +
        "finishTime=${GanttLevelingObserver.formatTimestamp(finishTimestamp)}, " +
        "version=$version, " +
        "user=$userKey, " +
        (if (canceledBy != null) "cancelledBy=$canceledBy, " else "") +
        "options=$options" +
        "}"
  }

  companion object {
    fun of(levelingInfo: LevelingInfo, finishStatus: FinishStatus,
           clusterManager: ClusterManager, canceledBy: String? = null
    ): LevelingPerformanceEntry {
      // node id is kept only when running clustered
      val clFrom = if (clusterManager.isClustered) levelingInfo.nodeId else null
      // finishTimestamp is not passed here, so it defaults to the current time at the moment this
      // factory runs.
      return LevelingPerformanceEntry(levelingInfo.structureId, levelingInfo.ganttId,
          levelingInfo.startTimestamp, clFrom,
          levelingInfo.version, levelingInfo.userKey,
          finishStatus, canceledBy,
          levelingInfo.options
      )
    }
  }

}
