/*
 * Singleton result for a backlog case, carrying no timestamps.
 */
package com.almworks.structure.gantt.scheduling

object BacklogSchedule : GanttScheduleResult()
