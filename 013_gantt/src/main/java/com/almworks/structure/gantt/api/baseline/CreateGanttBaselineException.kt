/*
 * Wraps general Gantt failures raised while creating a baseline through the adapter.
 */
package com.almworks.structure.gantt.api.baseline

class CreateGanttBaselineException(
    message: String?,
    cause: Throwable? = null,
) : GanttBaselineException(message, cause)
