/*
 * Serves Gantt export data over REST. The POST reads a forest spec from the request body, and the
 * GET builds one from a structure id and optional filter query parameters. Both end in the suspend
 * getExportData(ForestSpec, ExportParams), run inside runBlocking, which checks the license,
 * requires a structure-based spec and asks ExportDataProvider for the data. Input problems become
 * bad-request responses carrying an error collection, while provider exceptions are logged at warn
 * level and turned into error responses.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.export.ExportDataProvider
import com.almworks.structure.gantt.export.ExportParams
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.data.RestErrorCollection
import com.almworks.structure.gantt.rest.data.RestExportDataRequest
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature
import com.google.common.collect.Maps

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import kotlinx.coroutines.runBlocking

import org.apache.commons.lang3.StringUtils

@Path("/export")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class GanttExportDataResource @Inject constructor(
    helper: StructurePluginHelper,
    private val licenseManager: GanttLicenseManager,
    private val exportDataProvider: ExportDataProvider,
    private val ganttDarkFeatures: GanttDarkFeatures
) : AbstractResource(helper) {

    @POST
    @Path("/data")
    fun getExportData(request: RestExportDataRequest): Response {
        // A missing spec is rejected here, before any parsing is tried.
        if (request.forestSpec == null) {
            return badRequestWithMessage("Forest spec should be present in the request")
        }

        val exportForestSpec: ForestSpec
        // Parse failures of either exception type become a bad request carrying the exception
        // message, so the caller sees why the spec was refused.
        try {
            exportForestSpec = ForestSpec.fromRest(request.forestSpec)
        } catch (e: IllegalStateException) {
            return badRequestWithMessage(e.message)
        } catch (e: IllegalArgumentException) {
            return badRequestWithMessage(e.message)
        }

        // runBlocking holds the request thread until the suspend call finishes, so this method can
        // return a plain Response. Only the baseline, Gantt baseline and sandbox ids travel with a
        // POST; ExportParams.of supplies the other values.
        return runBlocking {
            getExportData(exportForestSpec, request.baselineId, request.ganttBaselineId, request.sandboxId)
        }
    }

    @GET
    @Path("/data")
    fun getExportData(
        @QueryParam("structureId") structureId: Long?,
        @QueryParam("maxDepth") maxDepth: Int?,
        @QueryParam("embedFonts") embedFonts: Boolean?,
        @QueryParam("embedTimeOptions") embedTimeOptions: Boolean?,
        @QueryParam("baselineId") baselineId: Long?,
        @QueryParam("sandboxId") sandboxIdParam: Long?,
        @QueryParam("filterType") filterType: Int?,
        @QueryParam("filterQuery") filterQuery: String?,
        @QueryParam("ganttBaselineId") ganttBaselineId: Long?
    ): Response {
        // Zero and negative ids are treated the same as a missing one.
        if (structureId == null || structureId <= 0) {
            return badRequestWithMessage("structureId should be present in the request")
        }

        val validatedFilterType = FilterType.valueOf(filterType)
        // Only an explicit 0 maps to NONE without a log entry. An absent or unrecognised
        // filterType is logged as an error, but the export still goes ahead unfiltered.
        if (validatedFilterType == FilterType.NONE && (filterType == null || filterType != 0)) {
            logger.error("structureId = $structureId: unknown filterType: $filterType")
        }
        // The filter goes into the export spec without the hard flag. A second spec with hard=true
        // is built only when a filter type is set, and reaches the provider through ExportParams;
        // with NONE that value is null.
        val exportForestSpec = buildForestSpec(structureId, validatedFilterType, filterQuery, false)
        val hardFilteredForestSpec = if (validatedFilterType == FilterType.NONE)
            null
        else
            buildForestSpec(structureId, validatedFilterType, filterQuery, true)
        // The sandbox id is dropped (null) unless the SANDBOX dark feature is enabled.
        val sandboxId = sandboxIdParam.takeIf { ganttDarkFeatures.isEnabled(GanttFeature.SANDBOX) }
        return runBlocking {
            val params = ExportParams.of(maxDepth, embedFonts, embedTimeOptions, baselineId, ganttBaselineId, hardFilteredForestSpec, sandboxId)
            getExportData(exportForestSpec, params)
        }
    }

    /**
     * Adapter for the POST path that wraps the three ids into ExportParams.
     */
    private suspend fun getExportData(exportForestSpec: ForestSpec, baselineId: Long?, ganttBaselineId: Long?, sandboxId: Long?): Response {
        return getExportData(exportForestSpec, ExportParams.of(baselineId = baselineId, ganttBaselineId = ganttBaselineId, sandboxId = sandboxId))
    }

    private fun buildForestSpec(structureId: Long, type: FilterType, filterQuery: String?, hard: Boolean): ForestSpec {
        val spec = ForestSpec.structure(structureId)
        // A filter type with a null or empty query still yields the bare structure spec.
        return if (type == FilterType.NONE || StringUtils.isEmpty(filterQuery)) {
            spec
        } else {
            val decodedFilterQuery = StructureUtil.decodeURL(filterQuery)
            // the filter query is passed both as the filter-type value and, for hard filtering, with the "hard" flag
            val params = Maps.newHashMapWithExpectedSize<String, Any>(2)
            params[type.key()] = decodedFilterQuery
            if (hard) {
                params["hard"] = true
            }
            // Relies on every filter type other than NONE having a module, since the !! throws
            // otherwise.
            spec.transform(type.module!!, params)
        }
    }

    private suspend fun getExportData(exportForestSpec: ForestSpec, params: ExportParams): Response {
        val structureId = exportForestSpec.structureId
        // The license is checked before the structure id, so an unlicensed call gets a 200 OK
        // holding a NOT_LICENSED error DTO, even for a spec without a structure id.
        if (!licenseManager.isLicensed) {
            return ok(RestGanttErrorDto.error(Result.ErrorType.NOT_LICENSED, myHelper.i18n.getText("s.gantt.license.invalid"), structureId))
        }
        // Specs not built on a structure, which the POST path can supply, stop here.
        if (structureId == null) {
            return badRequestWithMessage("Forest spec has to be structureId-based")
        }

        return try {
            val restResult = exportDataProvider.getExportData(structureId, exportForestSpec, params)
            // An invalid result returns its error response straight from inside the try.
            if (!restResult.isValid) {
                return RestGanttErrorDto.errorResponse(restResult, structureId)
            }

            ok(restResult.result)
        } catch (e: StructureException) {
            logger.warn("Failed to load data for export", e)
            // StructureException is passed whole to error(), while GanttException contributes its
            // own status and message.
            error(e)
        } catch (e: GanttException) {
            logger.warn("Failed to load data for export", e)
            error(e.status, e.message)
        }
    }

    companion object {
        private fun badRequestWithMessage(message: String?): Response {
            // Wraps the single message in a RestErrorCollection as the bad-request entity.
            return badRequestWithEntity(RestErrorCollection.of(message!!))
        }
    }
}
