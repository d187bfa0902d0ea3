/*
 * Serves an anonymous GET endpoint at /status that asks the injected checker service for a
 * structure check and returns its result as JSON. Each response is marked no-cache, so every poll
 * reaches the service.
 */
package com.almworks.structure.gantt.checker.rest

import com.almworks.structure.gantt.checker.GanttStructureCheckerService
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess
import com.atlassian.plugins.rest.common.security.AnonymousAllowed

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.Response

@Path("/")
@Produces("application/json")
@Consumes("application/json")
@AnonymousAllowed
@AnonymousSiteAccess
class GanttStructureCheckerResource @Inject constructor(
        private val myStructureCheckerService: GanttStructureCheckerService
) {

    /**
     * One shared no-cache policy, reused by every response instead of being built per request.
     */
    companion object {
        private val NO_CACHE: CacheControl = CacheControl().apply {
            isNoCache = true
        }
    }

    @GET
    @Path("/status")
    fun structureStatus(): Response {
        // Response.ok sets status 200 whatever the check reports, so callers must read the body to
        // see a failure.
        return Response.ok(myStructureCheckerService.checkStructure()).cacheControl(NO_CACHE).build()
    }

}
