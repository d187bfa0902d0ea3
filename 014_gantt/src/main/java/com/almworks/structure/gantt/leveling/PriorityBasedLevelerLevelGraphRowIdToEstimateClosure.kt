/*
 * Returns a row's estimate; getValue throws for an unknown row, and !! throws when the estimate is
 * null.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.services.GanttChartData
import java.time.Duration

internal class PriorityBasedLevelerLevelGraphRowIdToEstimateClosure(private val data: GanttChartData<*>) : (Long) -> Duration {

  override fun invoke(rowId: Long): Duration =
      data.attributes.getValue(rowId).estimate!!
}
