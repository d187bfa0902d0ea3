/*
 * Exposes REST endpoints under /gantt to list, read, create, update and delete gantt charts, and
 * to list and create baselines for a chart. Chart operations go through GanttChartManager, and
 * their GanttChartException is mapped by the private toResponse at the end of the class. Baseline
 * operations go through BaselineManager, and their exceptions are mapped by the shared top-level
 * extension. Every endpoint calls checkLicensed before touching a manager, and a startDate that
 * LocalDate.parse rejects becomes a 400 response.
 */
package com.almworks.structure.gantt.external.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.gantt.api.baseline.BaselineManager
import com.almworks.structure.gantt.api.baseline.GanttBaselineException
import com.almworks.structure.gantt.api.gantt.GanttChartException
import com.almworks.structure.gantt.api.gantt.GanttChartManager
import com.almworks.structure.gantt.api.gantt.GanttChartNotFoundException
import com.almworks.structure.gantt.api.gantt.PermissionGanttChartException
import com.almworks.structure.gantt.api.baseline.BaselineType
import com.almworks.structure.gantt.external.rest.data.RestBaselineCreateRequest
import com.almworks.structure.gantt.external.rest.data.RestBaseline
import com.almworks.structure.gantt.external.rest.data.RestGanttChart
import com.almworks.structure.gantt.external.rest.data.RestGanttChartCreateRequest
import com.almworks.structure.gantt.external.rest.data.RestGanttChartUpdateRequest
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.AbstractGanttResource
import java.time.LocalDate
import java.time.format.DateTimeParseException
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

/**
 * The base API for gantt charts
 * Supports CRUD operations on gantt charts,
 * and creating a gantt baseline
 */
@Path("/gantt")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class GanttChartPublicResource @Inject constructor(
    helper: StructurePluginHelper,
    licenseManager: GanttLicenseManager,
    private val ganttChartManager: GanttChartManager,
    private val baselineManager: BaselineManager
) : AbstractGanttResource(helper, licenseManager) {

    @GET
    @Path("/{ganttId}")
    fun getGanttChart(@PathParam("ganttId") ganttId: Long): Response {
        checkLicensed()

        try {
            // A null chart, whether absent or not visible, becomes 404 with the forbidden-view
            // message.
            val ganttChart = ganttChartManager.getGanttChart(ganttId)?.let { ok(RestGanttChart.fromModel(it)) }
            return ganttChart ?: notFound(myHelper.i18n.getText("s.gantt.public.api.gantt-chart.error.forbidden.view", ganttId))
        } catch (e: GanttChartException) {
            return e.toResponse()
        }
    }

    @GET
    @Path("/")
    fun getGanttCharts(@QueryParam("structureId") structureId: Long?, @QueryParam("name") name: String?): Response {
        checkLicensed()

        try {
            // Filters take precedence in order: structureId, then name, then all charts, so name
            // is ignored when both are given. A structure without a chart yields an empty list,
            // not 404.
            val ganttCharts = when {
                structureId != null -> ganttChartManager.getGanttChartByStructureId(structureId)?.let { listOf(it) } ?: emptyList()
                name != null -> ganttChartManager.getGanttChartsByName(name)
                else -> ganttChartManager.allGanttCharts
            }
            return ok(ganttCharts
                .map { RestGanttChart.fromModel(it) })
        } catch (e: GanttChartException) {
            return e.toResponse()
        }
    }

    @POST
    @Path("/")
    fun createGanttChart(request: RestGanttChartCreateRequest): Response {
        checkLicensed()

        try {
            // The date is parsed before the config check, so a malformed startDate gives 400 with
            // the parser message even when both config fields are also set.
            val startDate = LocalDate.parse(request.startDate)
            val configId = request.configId
            val configName = request.configName
            // Giving both configId and configName is rejected; the thrown base GanttChartException
            // falls to the 400 branch of toResponse.
            if (configId != null && configName != null) {
                throw GanttChartException(myHelper.i18n.getText("s.gantt.public.api.gantt-chart.error.name-or-config-id"))
            }

            // With neither config field set, only structureId and startDate are passed, and
            // request.name is not used.
            val ganttChart = when {
                configId != null -> ganttChartManager.createGanttChart(request.structureId, configId, startDate, request.name)
                configName != null -> ganttChartManager.createGanttChart(request.structureId, configName, startDate, request.name)
                else -> ganttChartManager.createGanttChart(request.structureId, startDate)
            }.let { RestGanttChart.fromModel(it) }

            return ok(ganttChart)
        } catch (e: GanttChartException) {
            return e.toResponse()
        } catch (e: DateTimeParseException) {
            return badRequestWithMessage(e.message)
        }
    }

    @DELETE
    @Path("/{ganttId}")
    fun removeGanttChart(@PathParam("ganttId") ganttId: Long): Response {
        checkLicensed()

        try {
            ganttChartManager.removeGanttChart(ganttId)
            return accepted()
        } catch (e: GanttChartException) {
            return e.toResponse()
        }
    }

    @PUT
    @Path("/{ganttId}")
    fun updateGanttChart(@PathParam("ganttId") ganttId: Long,
                         request: RestGanttChartUpdateRequest): Response {
        checkLicensed()

        // An empty body returns 400 before the update builder is fetched.
        if (request.isEmpty()) {
            return badRequestWithMessage("Empty update request, you need to provide a name, startDate, configId or configName")
        }

        val updateBuilder = ganttChartManager.getUpdateBuilder(ganttId)
        request.name?.let { updateBuilder.setName(it) }

        try {
            // A bad startDate returns 400 before update is called, so the name set on the builder
            // above is not applied through this request.
            request.startDate?.let { updateBuilder.setProjectStart(LocalDate.parse(it)) }
        } catch (e: DateTimeParseException) {
            return badRequestWithMessage(e.message)
        }

        // When both fields are present, both setters run, configName after configId; unlike
        // create, this path does not reject the pair.
        request.configId?.let { updateBuilder.setConfigId(it) }
        request.configName?.let { updateBuilder.setConfigByName(it) }

        try {
            // The returned chart is the result of update itself, not a separate read.
            val ganttChart = updateBuilder.update().let { RestGanttChart.fromModel(it) }
            return ok(ganttChart)
        } catch (e: GanttChartException) {
            return e.toResponse()
        }
    }

    @GET
    @Path("/{ganttId}/baseline")
    fun getGanttBaselines(@PathParam("ganttId") ganttId: Long): Response {
        checkLicensed()

        return try {
            // Converts each baseline the manager returns for the chart; a chart with no baselines
            // gives an empty list.
            ok(baselineManager.getBaselines(ganttId)
                    .map { RestBaseline.fromModel(it) })
        } catch (e: GanttBaselineException) {
            e.toResponse()
        }
    }

    @POST
    @Path("/{ganttId}/baseline")
    fun createBaseline(@PathParam("ganttId") ganttId: Long, request: RestBaselineCreateRequest): Response {
        checkLicensed()

        try {
            // The type string is converted before createBaseline is invoked, so an unknown type
            // fails with 400 and nothing is created.
            val baseline = baselineManager.createBaseline(
                    ganttId,
                    request.name,
                    request.type.toBaselineType(),
                    request.params
            ).let { RestBaseline.fromModel(it) }

            // Successful creation answers with status CREATED and the new baseline in the body.
            return response(Response.Status.CREATED, baseline)
        } catch (e: GanttBaselineException) {
            return e.toResponse()
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from toBaselineType or from createBaseline itself
            // becomes 400 with its message.
            return badRequestWithMessage(e.message)
        }
    }

    /**
     * Compares the string with each BaselineType's getName() exactly and case-sensitively; a
     * string matching none throws IllegalArgumentException.
     */
    private fun String.toBaselineType() =
            BaselineType.values().firstOrNull { it.getName() == this } ?: throw IllegalArgumentException("Baseline type $this is unknown")

    /**
     * Permission failures map to 404 just like missing charts; every other chart exception,
     * including the plain base class, maps to 400.
     */
    private fun GanttChartException.toResponse(): Response {
        return when (this) {
            is GanttChartNotFoundException -> notFound(message)
            is PermissionGanttChartException -> notFound(message)
            else -> badRequestWithMessage(message)
        }
    }
}
