/*
 * Exposes a POST endpoint that applies a user's edits to one Gantt chart and answers with the
 * refreshed chart. The body is parsed from JSON into a change request, then an async job converts
 * each change using the request's time zone, applies them through the action service, and passes
 * the resulting effect batch into a chart reload that builds the response DTO. Every stage turns
 * failure into a response rather than a thrown error: unparsable JSON gives 400, a failed action
 * or reload gives an error DTO, and an invalid zone id or a GanttException is caught and mapped.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructureComponents
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.jira.structure.api.util.CallableE
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.AsyncAwareResource
import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.action.user.GanttRestChangeConverter
import com.almworks.structure.gantt.attributes.ServerAgileHelper
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.config.GanttConfigDefaults
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.rest.data.RestGanttChartDto
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto
import com.almworks.structure.gantt.rest.data.change.GanttChangeRequest
import com.almworks.structure.gantt.rest.data.change.RestGanttChange
import com.almworks.structure.gantt.safe.SafeConfigHelper
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.timeline.CustomMarkerManager
import com.almworks.structure.gantt.timezone.TimezoneDefinitionProvider
import com.almworks.structure.gantt.util.JsonUtil
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.link.IssueLinkTypeManager
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import java.time.DateTimeException
import java.time.ZoneId
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlinx.coroutines.runBlocking

/**
 * Anonymous access is allowed by the annotations, so licensing is enforced inside each request by
 * checkLicensed().
 */
@Path("/chart/{ganttId}/actions")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
class GanttChartActionResource @Inject constructor(
    helper: StructurePluginHelper?,
    private val structureComponents: StructureComponents,
    private val ganttActionService: GanttActionService<AppliedEffectBatch>,
    private val ganttService: GanttService,
    private val timezoneDefinitionProvider: TimezoneDefinitionProvider,
    private val issueLinkTypeManager: IssueLinkTypeManager,
    private val configValidationContextFactory: ConfigValidationContextFactory,
    private val ganttConfigDefaults: GanttConfigDefaults,
    private val workCalendarManager: WorkCalendarManager,
    private val ganttFeatures: GanttDarkFeatures,
    private val doubleConverter: DoubleConverter,
    private val restChangeConverter: GanttRestChangeConverter,
    licenseManager: GanttLicenseManager?,
    private val resourceLevelingManager: ResourceLevelingManagerInternal,
    private val ganttManager: GanttManager,
    private val sandboxManager: SandboxManager,
    private val agileHelper: ServerAgileHelper,
    private val customMarkerManager: CustomMarkerManager,
    private val safeConfigHelper: SafeConfigHelper
) : AbstractGanttResource(helper, licenseManager) {

    @POST
    fun applyUserAction(@PathParam("ganttId") ganttId: Long, requestBody: String): Response? {
        checkLicensed()
        val request = JsonUtil.fromJson(requestBody, GanttChangeRequest::class.java)
            ?: return Response.status(Response.Status.BAD_REQUEST)
                .cacheControl(NO_CACHE)
                .entity(RestGanttErrorDto.error(Result.ErrorType.DEFAULT, "Cannot parse request JSON", ganttId))
                .build()

        // The Gantt is looked up on the request thread before the job is scheduled, and the job
        // closure reuses this instance for the chart reload.
        val gantt = ganttManager.getExistingGantt(ganttId)
        return async(request, structureComponents.jobManager, "generator", object : AsyncAwareResource.AsyncRequest<GanttChangeRequest, Response>() {
            override fun callable(request: GanttChangeRequest) = CallableE<Response, Exception> {
                try {
                    // ZoneId.of throws DateTimeException (or a subclass) for a malformed or
                    // unknown id, which lands in the catch below and becomes a localized error
                    // response.
                    val zoneId = ZoneId.of(request.zoneId)
                    // Changes are converted in request order, all with the same zone, so date
                    // values in every change are read in the client's time zone.
                    val actions = request.changes.map { restChangeConverter.convert(zoneId, it as RestGanttChange) }
                    // runBlocking holds the job thread until the suspending action service
                    // finishes, keeping the callable synchronous.
                    val result = runBlocking { ganttActionService.applyUserActions(ganttId, actions) }
                    if (result.isValid) {
                        // A request without a version falls back to DataVersion.ZERO as the base
                        // for the chart reload.
                        val version = request.version?.toModel() ?: DataVersion.ZERO
                        // The single applied batch becomes a one-element list, or an empty list
                        // when the result carries null; no effect errors are passed on this path.
                        getGanttChart(gantt, zoneId, version, listOf(result.result).filterNotNull(), emptyList<Result.Failure<*>>())
                    } else {
                        // Only a failed action is logged, with the raw change list for diagnosis.
                        debug(logger) { "Action was failed: ganttId: $ganttId; changes: ${request.changes}" }
                        RestGanttErrorDto.errorResponse(result, ganttId)
                    }
                } catch (e: DateTimeException) {
                    logger.debug("Invalid zoneId: ${request.zoneId}", e)
                    // The message comes from the i18n key with the rejected zone id substituted,
                    // wrapped as a failed Result.
                    RestGanttErrorDto.errorResponse(Result.fail<Any>(myHelper.i18n.getText("s.gantt.settings.zone.parse.error", request.zoneId)), ganttId)
                }
            }
        })
    }

    /**
     * Reloads the chart after the changes and wraps it together with the applied batches and
     * effect errors in a RestGanttChartDto.
     */
    private fun getGanttChart(gantt: Gantt, zoneId: ZoneId, version: DataVersion, batches: List<AppliedEffectBatch>, effectErrors: List<Result.Failure<*>>): Response {
        return try {
            // The reload is bounded by the feature-configured update timeout; a result that is
            // invalid or empty falls to the error branch.
            val result = ganttService.tryGetGanttChart(gantt.id, version, ganttFeatures.updateTimeout)
            if (result.isValid && result.result != null) {
                // Custom markers are listed by mainGanttId, not by this Gantt's own id.
                val customMarkers = customMarkerManager.list(gantt.mainGanttId)
                val permissions = result.result!!
                ok(RestGanttChartDto.of(permissions, timezoneDefinitionProvider, issueLinkTypeManager, configValidationContextFactory.newValidationContext(), myHelper, ganttConfigDefaults, workCalendarManager, resourceLevelingManager,
                    sandboxManager, doubleConverter, zoneId, gantt.structureId, batches, effectErrors, myLicenseManager, agileHelper.isRelevantSprintsEnabled,
                    customMarkers, safeConfigHelper))

            } else {
                // This error response is keyed by structureId, while errors in applyUserAction are
                // keyed by ganttId.
                RestGanttErrorDto.errorResponse(result, gantt.structureId)
            }
        } catch (e: GanttException) {
            StructureUtil.warnExceptionIfDebug(logger, "Cannot get Gantt ${gantt.id}", e)
            // The exception is logged only at debug level and converted into a REST error carrying
            // the exception's own HTTP status.
            errorObject(e.toRestError(), e.status)
        }
    }
}
