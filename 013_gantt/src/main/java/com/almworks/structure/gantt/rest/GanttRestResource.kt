/*
 * Serves the REST endpoints that read, create, update and delete a structure's Gantt chart, plus
 * one that turns scheduling back on. Each handler checks structure permissions through
 * StructureManager before it calls GanttManager. Handlers that return a chart rebuild its DTO
 * together with the custom markers listed for the chart's main Gantt id. Create, update and delete
 * run the base class license check first, while reading the main chart fails on licensing only
 * when no chart exists yet. Bad request data is rejected by throwing ErrorResponseException with
 * status 400 rather than by returning a response.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.JiraComponents
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.rest.ErrorResponseException
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.data.RestGanttDto
import com.almworks.structure.gantt.rest.data.RestGanttFeatures
import com.almworks.structure.gantt.rest.data.RestGanttResponse
import com.almworks.structure.gantt.rest.data.RestTimeOptionsDto
import com.almworks.structure.gantt.rest.data.RestUserOptions
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.services.UserPermission
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.timeline.CustomMarkerManager
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess
import com.atlassian.plugins.rest.common.security.AnonymousAllowed

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/gantt")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
class GanttRestResource @Inject constructor(
  helper: StructurePluginHelper?,
  private val structureManager: StructureManager,
  private val ganttManager: GanttManager,
  private val jiraAgile: GreenHopperIntegration,
  licenseManager: GanttLicenseManager?,
  private val ganttDarkFeatures: GanttDarkFeatures,
  private val customMarkerManager: CustomMarkerManager,
  private val permissionService: PermissionService) : AbstractGanttValidatingResource(helper, licenseManager) {

  @GET
  @Path("/main/{structureId}")
  fun getMainGantt(@PathParam("structureId") structureId: Long): Response {
    // Only VIEW access is needed to read; every write below requires ADMIN on the structure.
    if (!structureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      return forbidden(myHelper.i18n.getText("s.gantt.settings.forbidden.view", structureId))
    }

    // The response carries time, feature, locale and permission data even when the structure has
    // no chart.
    val response = RestGanttResponse()
    response.timeOptions = RestTimeOptionsDto.get(myHelper.timeTrackingConfiguration)
    response.features = RestGanttFeatures.create(ganttDarkFeatures)
    response.userOptions = RestUserOptions(JiraComponents.getJiraAuthenticationContext().locale.toString())
    // Permissions are packed into a bit vector by UserPermission rather than sent as a list.
    response.userPermissions = UserPermission.toBitVector(permissionService.userPermissions)

    val maybeMainGantt = ganttManager.getMainGantt(structureId)
    if (maybeMainGantt.isPresent) {
      val gantt = maybeMainGantt.get()
      val customMarkers = customMarkerManager.list(gantt.mainGanttId)
      response.gantt = RestGanttDto.of(gantt, customMarkers, jiraAgile)
    } else if (!myLicenseManager.isLicensed) {
      return notLicensedResponse()
    }

    return ok(response)
  }

  @POST
  fun create(restGantt: RestGanttDto): Response {
    checkLicensed()

    val gantt = RestGanttDto.toGantt(restGantt)
    // Permission is checked against the structure id taken from the request body, since the chart
    // does not exist yet.
    if (!structureManager.isAccessible(gantt.structureId, PermissionLevel.ADMIN)) {
      return forbiddenToEdit(gantt.structureId)
    }

    val createdGantt = ganttManager.create(gantt)
    val customMarkers = customMarkerManager.list(createdGantt.mainGanttId)
    return ok(RestGanttDto.of(createdGantt, customMarkers, jiraAgile))
  }

  @PUT
  @Path("/{ganttId}")
  fun update(@PathParam("ganttId") ganttId: Long, restGantt: RestGanttDto): Response {
    // This runs before the license check, so a path id that differs from the body id yields 400
    // even on an unlicensed instance.
    validate("gantt id path param doesn't match with a body param", ganttId != restGantt.id)
    checkLicensed()

    val ganttOpt = ganttManager.getGantt(ganttId)
    if (!ganttOpt.isPresent) {
      return error(Response.Status.NOT_FOUND, "gantt does not exists or is not available")
    }
    val loadedGantt = ganttOpt.get()

    // Access is judged on the stored chart's structure, not on the structure id that the body
    // carries.
    if (!structureManager.isAccessible(loadedGantt.structureId, PermissionLevel.ADMIN)) {
      return forbiddenToEdit(loadedGantt.structureId)
    }

    // Only MAIN charts may be edited here; any other type is rejected with 400, after the
    // permission check.
    validate("gantt has to be MAIN", loadedGantt.type != GanttType.MAIN)

    val gantt = RestGanttDto.toGantt(restGantt)

    val updatedGantt = ganttManager.update(gantt)
    val customMarkers = customMarkerManager.list(gantt.mainGanttId)
    return ok(RestGanttDto.of(updatedGantt, customMarkers, jiraAgile))
  }

  @DELETE
  @Path("/{ganttId}")
  fun delete(@PathParam("ganttId") ganttId: Long): Response {
    checkLicensed()

    val ganttOpt = ganttManager.getGantt(ganttId)
    // A missing chart answers 204 just like a successful delete, so repeating a DELETE is
    // harmless; no permission check is made in that case.
    if (!ganttOpt.isPresent) {
      return noContent()
    }
    val gantt = ganttOpt.get()

    if (!structureManager.isAccessible(gantt.structureId, PermissionLevel.ADMIN)) {
      return forbiddenToEdit(gantt.structureId)
    }

    ganttManager.delete(gantt)

    return noContent()
  }

  @POST
  @Path("/reenableScheduling/{structureId}")
  fun reenableScheduling(@PathParam("structureId") structureId: Long): Response {
    // This endpoint makes no license check, only an ADMIN check on the structure; the flag is set
    // per structure id.
    if (!structureManager.isAccessible(structureId, PermissionLevel.ADMIN)) {
      return forbidden(myHelper.i18n.getText("s.gantt.settings.forbidden.admin", structureId))
    }

    ganttDarkFeatures.setSchedulingEnabled(structureId, true)
    return noContent()
  }

  /**
   * Throws instead of returning, so a caller can validate in one line; invalid set to true means
   * throw, with status 400 and the given message.
   */
  private fun validate(message: String, invalid: Boolean) {
    if (invalid) {
      throw ErrorResponseException(Response.Status.BAD_REQUEST, message)
    }
  }

  private fun forbiddenToEdit(structureId: Long) = forbidden(myHelper.i18n.getText("s.gantt.settings.forbidden.edit", structureId))

}
