/*
 * Exposes leveling for one gantt over JSON REST: start a run, clear leveling delays, read the last
 * run's results, and stop a running computation. The start and clear endpoints share one handler.
 * That handler fills a builder from the resource leveling manager with a start day, resources and,
 * for runs only, options, and then either applies or clears it. Every endpoint checks the license
 * first and then maps leveling exceptions through a single function, so a missing gantt and a
 * permission failure both return 404.
 */
package com.almworks.structure.gantt.external.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.gantt.api.leveling.GanttNotFoundLevelingException
import com.almworks.structure.gantt.api.leveling.PermissionDeniedLevelingException
import com.almworks.structure.gantt.api.leveling.ResourceLevelingException
import com.almworks.structure.gantt.api.leveling.ResourceLevelingManager
import com.almworks.structure.gantt.external.rest.data.RestLevelingInfo
import com.almworks.structure.gantt.external.rest.data.RestLevelingRequest
import com.almworks.structure.gantt.external.rest.data.RestResetLevelingDelaysRequest
import com.almworks.structure.gantt.external.rest.data.RestRunLevelingRequest
import com.almworks.structure.gantt.external.rest.data.RestStopLevelingRequest
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.AbstractGanttResource
import java.time.LocalDate
import java.time.format.DateTimeParseException
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/gantt/{ganttId}/leveling")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class LevelingPublicResource @Inject constructor(helper: StructurePluginHelper,
                                                 licenseManager: GanttLicenseManager,
                                                 private val resourceLevelingManager: ResourceLevelingManager) : AbstractGanttResource(helper, licenseManager) {
    /**
     * Starts leveling calculations.
     */
    @POST
    @Path("/start")
    fun runLeveling(@PathParam("ganttId") ganttId: Long, request: RestRunLevelingRequest): Response {
        return handleRunLevelingRequest(ganttId, request)
    }

    /**
     * Clears leveling delays.
     */
    @POST
    @Path("/clear")
    fun clearLevelingDelays(@PathParam("ganttId") ganttId: Long, request: RestResetLevelingDelaysRequest): Response {
        // Uses the same handler as runLeveling. Because the body is a
        // RestResetLevelingDelaysRequest, options are skipped and the builder is cleared instead
        // of applied.
        return handleRunLevelingRequest(ganttId, request)
    }

    /**
     * Retrieves results of last leveling run for the gantt.
     */
    @GET
    @Path("/")
    fun getInfo(@PathParam("ganttId") ganttId: Long): Response {
        // This call sits outside the try, so anything it throws is not converted by toResponse.
        checkLicensed()
        return try {
            getLevelingInfoResponse(ganttId)
        }
        catch (e: ResourceLevelingException) {
            e.toResponse()
        }
    }

    /**
     * Stops leveling computation if it is running.
     * NodeId and version must match for computation to be stopped.
     */
    @POST
    @Path("/stop")
    fun stopLeveling(@PathParam("ganttId") ganttId: Long, request: RestStopLevelingRequest): Response {
        checkLicensed()
        return try {
            // A true result gives 202 with no body, and a false result gives 404.
            if (resourceLevelingManager.stopLeveling(ganttId, request.version, request.nodeId)) {
                accepted()
            }
            else {
                notFound("There is no leveling run for specified gantt, version and nodeId")
            }
        }
        catch (e: ResourceLevelingException) {
            e.toResponse()
        }
    }

    private fun handleRunLevelingRequest(ganttId: Long, request: RestLevelingRequest): Response {
        checkLicensed()
        return try {
            val builder = resourceLevelingManager.createLevelingRun(ganttId)
            // A blank start day leaves the builder's start untouched. "today" and "projectStart"
            // select fixed modes. Any other text is parsed as an ISO yyyy-MM-dd date, and a parse
            // failure is caught below and returned as 400 with the parser's message.
            if (!request.startDay.isBlank()) {
                when(request.startDay) {
                    "today" -> builder.fromToday()
                    "projectStart" -> builder.fromProjectStart()
                    else -> builder.fromCustomDate(LocalDate.parse(request.startDay))
                }
            }
            if (request.resources.isNotEmpty()) {
                // Because forEach is inline, the return in this lambda leaves the whole method.
                // The first resource whose type is neither "user" nor "team" ends the request with
                // a localized 400 before apply or clear is reached.
                request.resources.forEach {
                    when (it.type) {
                        "user" -> builder.addUserResource(it.key)
                        "team" -> builder.addTeamResource(it.key)
                        else -> return badRequestWithMessage(myHelper.i18n.getText("s.gantt.public.api.leveling.wrong-resource-type"))
                    }
                }
            }
            // Only run requests supply options here, and each key/value pair is set on the builder
            // before apply.
            if (request is RestRunLevelingRequest && request.options.isNotEmpty()) {
                request.options.forEach { (key, value) -> builder.setOption(key, value) }
            }
            // A run answers 202 with info built from apply()'s result, and a clear answers 202
            // with no body.
            when (request) {
                is RestRunLevelingRequest -> accepted(RestLevelingInfo.fromModel(builder.apply()))
                is RestResetLevelingDelaysRequest -> {
                    builder.clear()
                    accepted()
                }
            }
        }
        catch (e: ResourceLevelingException) {
            e.toResponse()
        }
        catch (e: DateTimeParseException) {
            badRequestWithMessage("Start date parsing error: ${e.message}")
        }
    }

    /**
     * A null from the manager becomes 404. Otherwise the info is wrapped in a 200 response.
     */
    private fun getLevelingInfoResponse(ganttId: Long) =
        resourceLevelingManager.getLevelingInfo(ganttId)?.let { AbstractGanttResource.ok(RestLevelingInfo.fromModel(it)) }
            ?: notFound("There is no leveling run for specified gantt")

    /**
     * Permission denial is reported as 404, the same as an unknown gantt, so callers cannot tell
     * the two apart. Every other leveling exception becomes 400 with its localized message.
     */
    private fun ResourceLevelingException.toResponse(): Response = when(this) {
        is PermissionDeniedLevelingException -> notFound(localizedMessage)
        is GanttNotFoundLevelingException -> notFound(localizedMessage)
        else -> badRequestWithMessage(localizedMessage)
    }
}
