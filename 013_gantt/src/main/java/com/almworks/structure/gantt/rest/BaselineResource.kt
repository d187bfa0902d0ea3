/*
 * Serves the REST endpoints under /baseline, which read, list, create, rename and delete the
 * baselines of a Gantt chart. Each endpoint calls checkLicensed first and then hands the work to
 * BaselineManagerInternal. A GanttException thrown in that work becomes an error response that
 * carries the exception's status. Reading a baseline marks it as recent, and deleting one removes
 * it from the per-gantt recent list. Listing reports each baseline's position in that list. For a
 * snapshot baseline, the stored snapshot is merged with the chart's current bars, fetched from
 * GanttService, before it is returned.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.structure.gantt.baseline.BaselineBarDto
import com.almworks.structure.gantt.baseline.BaselineManagerInternal
import com.almworks.structure.gantt.baseline.BaselinePermission
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.baseline.JiraBasedBaselineParams
import com.almworks.structure.gantt.baseline.SnapshotBaselineDataDto
import com.almworks.structure.gantt.baseline.SnapshotBaselineParams
import com.almworks.structure.gantt.baseline.createForestIndexSupplier
import com.almworks.structure.gantt.baseline.merge
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto
import com.almworks.structure.gantt.rest.data.baseline.JiraBasedBaselineCreateRequestDto
import com.almworks.structure.gantt.rest.data.baseline.RestBaselineCreateRequestDto
import com.almworks.structure.gantt.rest.data.baseline.RestBaselineList
import com.almworks.structure.gantt.rest.data.baseline.RestBaselineRenameRequestDto
import com.almworks.structure.gantt.rest.data.baseline.RestJiraBasedBaselineDataDto
import com.almworks.structure.gantt.rest.data.baseline.RestSnapshotBaselineDataDto
import com.almworks.structure.gantt.rest.data.baseline.SnapshotBaselineCreateRequestDto
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.UpdateWithPermissions
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.RecentEntityType
import com.almworks.structure.gantt.settings.RecentIdManager
import com.almworks.structure.gantt.util.JsonUtil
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

@Path("/baseline")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class BaselineResource @Inject constructor(
    private val ganttManager: GanttManager,
    private val ganttService: GanttService,
    private val forestService: ForestService,
    private val baselineManager: BaselineManagerInternal,
    private val recentIdManager: RecentIdManager,
    private val serviceProviderManager: JiraGanttServiceProviderManager,
    private val darkFeatures: GanttDarkFeatures,
    private val zoneProvider: CurrentUserZoneProvider,
    helper: StructurePluginHelper,
    licenseManager: GanttLicenseManager
) : AbstractGanttResource(helper, licenseManager) {

    @GET
    @Path("/{id}")
    fun getData(@PathParam("id") baselineId: Long): Response {
        checkLicensed()

        return try {
            val baseline = baselineManager.get(baselineId)
            // The baseline is marked as recent before its data is loaded, under a key built from
            // its ganttId, so this happens even if loading the data fails afterwards.
            recentIdManager.makeRecent(baselineId, RecentBaselineType(baseline.ganttId))

            when (val baselineData = baselineManager.getData(baselineId)) {
                is JiraBasedBaselineDataDto -> ok(RestJiraBasedBaselineDataDto.of(baseline, baselineData, zoneProvider.getCurrentUserZone()))

                is SnapshotBaselineDataDto -> {
                    val gantt = ganttManager.getExistingGantt(baseline.ganttId)
                    // The chart is requested from DataVersion.ZERO, and the code below relies on
                    // the result then being a FullUpdate holding every bar.
                    val ganttRes = ganttService.getGanttChart(baseline.ganttId, DataVersion.ZERO)
                    if (!ganttRes.isValid) {
                        // An invalid chart result is sent back directly as an error response for
                        // the gantt's structure. It does not go through the GanttException
                        // handler.
                        return RestGanttErrorDto.errorResponse(ganttRes, gantt.structureId)
                    }

                    val result = ganttRes.result!! as UpdateWithPermissions
                    val fullUpdate = result.update as VersionedGanttChartUpdate.FullUpdate

                    val serviceProvider = serviceProviderManager.getServiceProvider(gantt)
                    // Entries whose barOrNull is null are dropped, so only items that currently
                    // have a bar take part in the merge.
                    val bars = fullUpdate.bars.values().mapNotNull { it.barOrNull }

                    // The stored snapshot is matched against the current bars, using the
                    // provider's item id resolver and a forest index for the gantt's structure.
                    // Each merged value is then converted to a BaselineBarDto under the same key.
                    val mergedBars = SnapshotBaselineDataDto.fromDto(baselineData).merge(
                        bars,
                        serviceProvider.itemIdResolver,
                        createForestIndexSupplier(gantt.structureId, forestService)
                    )
                        .mapValues { BaselineBarDto.toDto(it.value) }

                    ok(RestSnapshotBaselineDataDto.of(baseline, mergedBars, baselineData))
                }
            }
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @GET
    @Path("/{ganttId}/list")
    fun listBaselines(@PathParam("ganttId") ganttId: Long): Response {
        checkLicensed()
        return listBaselinesByGanttId(ganttId)
    }

    @GET
    @Path("/list")
    fun listBaselinesByStructureId(@QueryParam("structureId") structureId: Long): Response {
        checkLicensed()
        // getMainGantt returns an Optional. Mapping it to the id and taking orElse(null) lets the
        // elvis return a 404 with localized text when the structure has no main gantt.
        val mainGanttId = ganttManager.getMainGantt(structureId).map { it.id }.orElse(null)
            ?: return Response.status(Response.Status.NOT_FOUND)
                .entity(myHelper.i18n.getText("s.gantt.for-structure.not-found", structureId))
                .build()

        // This goes through the public listBaselines, so checkLicensed runs a second time for the
        // same request.
        return listBaselines(mainGanttId)
    }

    @POST
    @Path("/")
    fun create(requestBody: String): Response {
        checkLicensed()
        return try {
            // Parsing yields one of the two request subtypes. A null result becomes a 400
            // response, and the exhaustive when below picks the matching params.
            val request = JsonUtil.fromJson(requestBody, RestBaselineCreateRequestDto::class.java)
                ?: return errorObject(listOf("Can't parse the request"), Response.Status.BAD_REQUEST)
            val info = baselineManager.create(
                ganttId = request.ganttId,
                name = request.name,
                params = when (request) {
                    is JiraBasedBaselineCreateRequestDto -> JiraBasedBaselineParams(
                        startDateSpec = request.startDate,
                        finishDateSpec = request.finishDate,
                        singleStartAsMilestone = request.singleStartAsMilestone,
                        singleFinishAsMilestone = request.singleFinishAsMilestone
                    )
                    is SnapshotBaselineCreateRequestDto -> SnapshotBaselineParams
                }
            )
            // Only the id of the new baseline is returned.
            ok(info.id)
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @PUT
    @Path("/{id}")
    fun rename(
        @PathParam("id") baselineId: Long,
        request: RestBaselineRenameRequestDto
    ): Response {
        checkLicensed()

        return try {
            val baseline = baselineManager.rename(baselineId, request.name)
            // rename returns a pair, and its first element holds the renamed baseline whose id is
            // returned.
            ok(baseline.first.id)
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @DELETE
    @Path("/{id}")
    fun delete(@PathParam("id") baselineId: Long): Response {
        checkLicensed()

        return try {
            val baseline = baselineManager.remove(baselineId)
            // remove returns the deleted baseline, whose ganttId rebuilds the same recent key that
            // getData used to add it.
            recentIdManager.removeRecent(baseline.id, RecentBaselineType(baseline.ganttId))
            ok(baseline.id)
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    /**
     * Gives each gantt its own recent-baselines list. For example, gantt 7 uses the key
     * "baseline.7". It is an inner class because maxEntities reads darkFeatures from the enclosing
     * resource.
     */
    inner class RecentBaselineType(ganttId: Long) : RecentEntityType {
        override val entityKey: String = "baseline.$ganttId"

        override val entityName: String = "baseline"

        /**
         * The limit is at least 1. A configured value of 0 or -3 yields 1, and 5 stays 5.
         */
        override val maxEntities: Int = maxOf(1, darkFeatures.maxRecentBaselines)

    }

    /**
     * For each baseline, indexOf gives its position in the recent list, or -1 when it is not
     * recent. canEdit reflects the EDIT permission check for that baseline.
     */
    private fun listBaselinesByGanttId(ganttId: Long): Response = try {
        val baselines = baselineManager.list(ganttId)
        val recentIds = recentIdManager.getRecent(RecentBaselineType(ganttId))
        ok(baselines.map {
            val canEdit = baselineManager.isAccessible(it, BaselinePermission.EDIT)
            RestBaselineList.toRestArray(it, recentIds.indexOf(it.id), canEdit)
        })
    } catch (e: GanttException) {
        errorObject(e.toRestError(), e.status)
    }

}
