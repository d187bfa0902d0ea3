package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.services.change.SchedulingChange
import java.time.Duration

/**
 * Estimate change taken from a SchedulingChange; an estimate that came from the default estimate is kept as null.
 */
data class SchedulingEstimateChange(val rowId: Long, val newEstimate: Duration?, val oldEstimate: Duration?) {
  companion object {
    @JvmStatic
    fun of(change: SchedulingChange): SchedulingEstimateChange? {
      val newEstimate = change.newState.estimate
      val oldEstimate = change.oldState.estimate
      val oldDefaultFlag = change.oldState.defaultEstimateUsed ?: false
      val newDefaultFlag = change.newState.defaultEstimateUsed ?: false
      // A change is reported when a non-null new estimate differs from the old one, or when the
      // default flag flips; a missing flag counts as false.
      return if (newEstimate != null && newEstimate != oldEstimate || oldDefaultFlag != newDefaultFlag)
        // Estimates marked as default-derived are reported as null, so a switch to the default
        // reads as newEstimate null.
        SchedulingEstimateChange(change.rowId, if (!newDefaultFlag) newEstimate else null, if (!oldDefaultFlag) oldEstimate else null)
      else
        null
    }
  }
}
