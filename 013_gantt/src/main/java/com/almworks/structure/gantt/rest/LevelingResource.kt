/*
 * Handles the request to stop resource leveling on one node of a Gantt chart. The endpoint sits
 * behind the RESOURCE_LEVELING feature flag; it loads the chart by id and passes the node and
 * version to ResourceLevelingManagerInternal. The returned Result maps to a validation error, to
 * 204 on success or to an UPDATE_FAILURE error, and a GanttException raised in the try block
 * becomes an error object carrying that exception's status.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/resource/leveling")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class LevelingResource @Inject constructor(
        helper: StructurePluginHelper,
        private val ganttDarkFeatures: GanttDarkFeatures,
        licenceManager: GanttLicenseManager,
        private val resourceLevelingManager: ResourceLevelingManagerInternal,
        private val ganttManager: GanttManager,
        private val i18nProvider: I18nProvider
) : AbstractGanttResource(helper, licenceManager) {

    @POST
    @Path("/stop")
    fun stopLeveling(request: RestStopLevelingRequest): Response {
        // With the flag off, the endpoint answers 404 as if it did not exist.
        if (!ganttDarkFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING)) {
            return error(Response.Status.NOT_FOUND)
        }
        return try {
            // A missing chart throws here, and the catch below turns it into an error response
            // with the exception's status.
            val gantt = ganttManager.getGantt(request.ganttId).orElseThrow { Gantt404Exception(I18nText("s.gantt.gantt.notfound", request.ganttId)) }
            val result = resourceLevelingManager.stopLeveling(gantt, request.nodeId, request.version)
            // An invalid result already holds its error, which is reported against the chart's
            // structure.
            if (!result.isValid) {
                RestGanttErrorDto.errorResponse(result, gantt.structureId)
            } else {
                // Compared with == true because the result is a nullable Boolean, so both false
                // and null count as failure.
                if (result.result == true) {
                    noContent()
                } else {
                    logger.debug { "Failed to stop leveling. GanttId: ${request.ganttId}, nodeId: ${request.nodeId}, version: ${request.version}" }
                    // The failure wraps a localized message in a new Result, so it goes through
                    // the same error mapping as an invalid result.
                    RestGanttErrorDto.errorResponse(
                            Result.fail<Boolean>(Result.ErrorType.UPDATE_FAILURE, i18nProvider.forCurrentUser().getText("s.gantt.change.leveling.failedStop")),
                            gantt.structureId
                    )
                }
            }
        } catch (e: GanttException) {
            StructureUtil.warnExceptionIfDebug(logger, "Cannot get Gantt #${request.ganttId}", e)
            errorObject(e.toRestError(), e.status)
        }
    }
}
