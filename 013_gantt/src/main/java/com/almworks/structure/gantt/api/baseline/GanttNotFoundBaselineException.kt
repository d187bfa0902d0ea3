/*
 * Raised when listing a gantt's baselines gets a 404 from the delegate.
 */
package com.almworks.structure.gantt.api.baseline

class GanttNotFoundBaselineException(
    message: String?,
    cause: Throwable? = null
) : GanttBaselineException(message, cause)
