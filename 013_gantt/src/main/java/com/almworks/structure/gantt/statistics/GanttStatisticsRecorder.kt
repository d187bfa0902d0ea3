/*
 * Records Gantt usage statistics: active users and forest sizes per structure.
 */
package com.almworks.structure.gantt.statistics

interface GanttStatisticsRecorder {
  fun recordActiveUser()
  fun recordForestSize(structureId: Long, size: Int)
}
