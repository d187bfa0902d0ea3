package com.almworks.structure.gantt.jaxrs.provider

import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.commons.rest.RestExceptionMapper
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import javax.inject.Inject
import javax.ws.rs.core.Context
import javax.ws.rs.core.Request
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

@Provider
class GanttRestExceptionMapper @Inject constructor() : ExceptionMapper<Exception> {

    /**
     * Request and UriInfo are injected per request by JAX-RS, so they must not be read outside
     * toResponse.
     */
    @Context
    private lateinit var request: Request

    @Context
    private lateinit var uriInfo: UriInfo

    /**
     * A GanttException answers its own status; any other exception is mapped into a response tagged "Gantt", using
     * the current HTTP method and request URI.
     */
    override fun toResponse(e: Exception): Response {
        if (e is GanttException) return AbstractResource.errorObject(e.toRestError(), e.status)
        val response = RestExceptionMapper("Gantt", request.method, uriInfo).toResponse(e)
        return response
    }

}
