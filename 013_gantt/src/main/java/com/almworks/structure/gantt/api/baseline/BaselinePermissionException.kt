/*
 * Public error raised for every delegate 403 on baseline operations.
 */
package com.almworks.structure.gantt.api.baseline

class BaselinePermissionException(
    message: String?,
    cause: Throwable? = null,
) : GanttBaselineException(message, cause)
