/*
 * Contract for capturing a snapshot baseline of a gantt, given its id.
 */
package com.almworks.structure.gantt.baseline

interface BaselineHelper {
    fun takeSnapshotBaselineForGantt(ganttId: Long): SnapshotBaselineData
}
