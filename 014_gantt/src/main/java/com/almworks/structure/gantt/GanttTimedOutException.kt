/*
 * Scheduling error whose message gives the millisecond timeout in whole seconds, truncated, so
 * 1500 shows as 1s.
 */
package com.almworks.structure.gantt

import com.almworks.structure.gantt.graph.diagnostics.GanttSchedulingError

import java.util.concurrent.TimeUnit

class GanttTimedOutException(val timeout: Long)
    : GanttSchedulingError("Gantt calculation time exceeded maximum duration of ${TimeUnit.MILLISECONDS.toSeconds(timeout)}s")
