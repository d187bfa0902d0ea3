/*
 * Builds the error body that Gantt REST endpoints return, and turns a failed Result into an
 * uncached HTTP response whose status comes from its error type. Every factory funnels into
 * error(), which puts the same text in both error and message and sets successfulActions to 0.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.gantt.services.Result
import javax.ws.rs.core.Response
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
data class RestGanttErrorDto(
    override val code: Int,
    override val error: String,
    override val message: String,
    val successfulActions: Int,
    override val structureId: Long?
) : RestGanttError {

    companion object {

        @JvmStatic
        fun errorResult(result: Result.Failure<*>, structureId: Long?) : RestGanttError =
            error(result.errorType, result.error ?: "", structureId)

        @JvmStatic
        fun errorResponse(result: Result<*>, structureId: Long): Response {
            // Callers must pass a Result.Failure; any other Result makes this cast throw.
            result as Result.Failure<*>
            return Response.status(result.errorType.status)
                .entity(errorResult(result, structureId))
                .cacheControl(AbstractResource.NO_CACHE)
                .build()
        }

        @JvmStatic
        fun exception(e: Exception): RestGanttError = error(Result.ErrorType.DEFAULT, e.message ?: "", null)

        @JvmStatic
        fun error(errorType: Result.ErrorType, message: String, structureId: Long?) : RestGanttError = RestGanttErrorDto(errorType.code, message, message, 0, structureId)
    }
}
