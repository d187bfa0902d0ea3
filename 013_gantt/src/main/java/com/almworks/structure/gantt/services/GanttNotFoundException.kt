package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.exception.GanttException
import javax.ws.rs.core.Response

/**
 * No gantt is stored under the id.
 */
class GanttNotFoundException(val ganttId: Long) : GanttException("Gantt $ganttId is not found") {
    /**
     * The error is answered as HTTP 404 Not Found.
     */
    override val status = Response.Status.NOT_FOUND
}
