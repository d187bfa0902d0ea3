package com.almworks.structure.gantt.perfstats

import com.almworks.structure.gantt.GanttChart
import com.almworks.structure.gantt.RowsInfoWithReason

/**
 * Told of each chart a gantt's source has calculated, with the rows it recalculated and why.
 */
interface UpdateObserver {
    /**
     * The chart is the whole result; rowsInfo names only the rows recalculated this time.
     */
    fun observe(structureId: Long, chart: GanttChart, rowsInfo: RowsInfoWithReason)
}
