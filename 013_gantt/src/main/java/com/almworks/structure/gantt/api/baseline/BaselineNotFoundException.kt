/*
 * Public error the adapter and update builder raise for a delegate 404.
 */
package com.almworks.structure.gantt.api.baseline

class BaselineNotFoundException(
    message: String?,
    cause: Throwable? = null,
) : GanttBaselineException(message, cause)
