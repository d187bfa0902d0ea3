/*
 * Serves reading, updating and deleting a single baseline by id as JSON, with BaselineManager
 * doing the storage work. Each endpoint calls checkLicensed first. It then does its work inside a
 * try, so a GanttBaselineException becomes an HTTP response through the shared toResponse
 * extension instead of propagating. Get and update both finish in getBaselineResponse, so their
 * body always comes from a fresh read of the baseline.
 */
package com.almworks.structure.gantt.external.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.gantt.api.baseline.BaselineManager
import com.almworks.structure.gantt.api.baseline.GanttBaselineException
import com.almworks.structure.gantt.external.rest.data.RestBaseline
import com.almworks.structure.gantt.external.rest.data.RestBaselineUpdateRequest
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.AbstractGanttResource
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/baseline")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class BaselinePublicResource @Inject constructor(
    private val helper: StructurePluginHelper,
    licenseManager: GanttLicenseManager,
    private val baselineManager: BaselineManager
) : AbstractGanttResource(helper, licenseManager) {

    @GET
    @Path("/{baselineId}")
    fun getBaseline(@PathParam("baselineId") baselineId: Long): Response {
        checkLicensed()

        return try {
            getBaselineResponse(baselineId)
        } catch (e: GanttBaselineException) {
            e.toResponse()
        }
    }

    @PUT
    @Path("/{baselineId}")
    fun updateBaseline(
        @PathParam("baselineId") baselineId: Long,
        request: RestBaselineUpdateRequest
    ): Response {
        checkLicensed()

        return try {
            val builder = baselineManager.getUpdateBuilder(baselineId)
            // A null, empty or whitespace-only name leaves the stored name untouched, so a client
            // can change params alone.
            if (!request.name.isNullOrBlank()) {
                builder.setName(request.name)
            }
            // Every entry of the params map goes to the builder; an empty map changes no params.
            for ((key, value) in request.params) {
                builder.setParam(key, value)
            }

            builder.update()

            // Reads the baseline back after update so the response shows what was stored rather
            // than echoing the request.
            getBaselineResponse(baselineId)
        } catch (e: GanttBaselineException) {
            e.toResponse()
        }
    }

    @DELETE
    @Path("/{baselineId}")
    fun removeBaseline(@PathParam("baselineId") baselineId: Long): Response {
        checkLicensed()

        return try {
            baselineManager.removeBaseline(baselineId)
            emptyResponse()
        } catch (e: GanttBaselineException) {
            e.toResponse()
        }
    }

    /**
     * A null from getBaseline yields 404 with the forbidden-view message, so a missing baseline
     * and one the user cannot see look the same to the client.
     */
    private fun getBaselineResponse(baselineId: Long, status: Response.Status = Response.Status.OK) =
        baselineManager.getBaseline(baselineId)
            ?.let { RestBaseline.fromModel(it) }
            ?.let {
                Response.ok(it)
                    .status(status)
                    .cacheControl(NO_CACHE)
                    .build()
            }
            ?: notFound(helper.i18n.getText("s.gantt.public.api.baseline.error.forbidden.view", baselineId))
}
