/*
 * Maps baseline exceptions to HTTP responses for the REST resources.
 */
package com.almworks.structure.gantt.external.rest

import com.almworks.structure.gantt.api.baseline.BaselineNotFoundException
import com.almworks.structure.gantt.api.baseline.BaselinePermissionException
import com.almworks.structure.gantt.api.baseline.GanttBaselineException
import com.almworks.structure.gantt.api.baseline.GanttNotFoundBaselineException
import javax.ws.rs.core.Response

/**
 * Branches are tested in order: not-found and permission failures both become 404, and any other
 * GanttBaselineException becomes 400.
 */
fun GanttBaselineException.toResponse(): Response {
    return when (this) {
        is GanttNotFoundBaselineException -> notFound(localizedMessage)
        is BaselinePermissionException -> notFound(message)
        is BaselineNotFoundException -> notFound(message)
        else -> badRequestWithMessage(message)
    }
}
