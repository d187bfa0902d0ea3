/*
 * Sealed root for scheduling outcomes such as GanttSchedule, BacklogSchedule and InvalidSchedule.
 */
package com.almworks.structure.gantt.scheduling

sealed class GanttScheduleResult
