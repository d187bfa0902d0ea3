/*
 * Exception subtype of GanttBaselineException that carries an optional message and a cause, which
 * defaults to null.
 */
package com.almworks.structure.gantt.api.baseline

class UpdateGanttBaselineException(
    message: String?,
    cause: Throwable? = null,
) : GanttBaselineException(message, cause)
