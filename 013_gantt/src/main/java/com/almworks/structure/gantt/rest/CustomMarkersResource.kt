/*
 * Exposes REST endpoints that list and update the custom markers of a Gantt chart. Each call
 * checks the license, then checks structure permission for the chart, and then delegates to
 * CustomMarkerManager, converting DTOs to and from the model. A denied permission throws a
 * Gantt404Exception whose localized message depends on the requested action. Every GanttException
 * raised inside the try becomes an error response carrying the exception's status.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.data.marker.CustomMarkerPermission
import com.almworks.structure.gantt.rest.data.marker.RestCustomMarkerDto
import com.almworks.structure.gantt.rest.data.marker.RestCustomMarkersUpdateRequest
import com.almworks.structure.gantt.rest.data.marker.RestCustomMarkersUpdateResult
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.timeline.CustomMarkerManager
import com.almworks.structure.gantt.timeline.CustomMarkersUpdate

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/customMarkers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class CustomMarkersResource @Inject constructor(
  helper: StructurePluginHelper,
  licenseManager: GanttLicenseManager,
  private val manager: CustomMarkerManager,
  private val permissionService: PermissionService
) : AbstractGanttResource(helper, licenseManager) {
  @GET
  @Path("/list/{ganttId}")
  fun list(@PathParam("ganttId") ganttId: Long): Response {
    // Runs before the try, so whatever it throws is not mapped by the catch below.
    checkLicensed()
    return try {
      checkAccessible(ganttId, CustomMarkerPermission.VIEW)
      ok(manager.list(ganttId).map { RestCustomMarkerDto.of(it) })
    } catch (ex: GanttException) {
      errorObject(ex.toRestError(), ex.status)
    }
  }

  @POST
  @Path("/update/{ganttId}")
  fun update(@PathParam("ganttId") ganttId: Long, request: RestCustomMarkersUpdateRequest): Response {
    checkLicensed()
    // A request that creates any marker asks for CREATE, otherwise EDIT. Both map to structure
    // EDIT in isAccessible, so a mixed create-and-update request needs the same level either way.
    val permissionLevel: CustomMarkerPermission =
      if (request.created.isNotEmpty()) CustomMarkerPermission.CREATE else CustomMarkerPermission.EDIT
    return try {
      checkAccessible(ganttId, permissionLevel)
      val update = CustomMarkersUpdate(
        created = request.created.map(RestCustomMarkerDto::toModel),
        updated = request.updated.map(RestCustomMarkerDto::toModel),
        deleted = request.deleted
      )
      ok(RestCustomMarkersUpdateResult.of(manager.update(ganttId, update)))
    } catch (ex: GanttException) {
      errorObject(ex.toRestError(), ex.status)
    }
  }

  /**
   * VIEW needs structure VIEW level; CREATE and EDIT both need EDIT level.
   */
  fun isAccessible(ganttId: Long, permission: CustomMarkerPermission): Boolean =
    when (permission) {
      CustomMarkerPermission.VIEW -> permissionService.isStructureAccessible(ganttId, PermissionLevel.VIEW)
      CustomMarkerPermission.CREATE,
      CustomMarkerPermission.EDIT -> permissionService.isStructureAccessible(ganttId, PermissionLevel.EDIT)
    }

  /**
   * Throws only when access is denied, choosing the message key by the requested permission, with
   * ganttId as the message parameter.
   */
  private fun checkAccessible(ganttId: Long, permission: CustomMarkerPermission) {
    if (!isAccessible(ganttId, permission))
      when (permission) {
        CustomMarkerPermission.VIEW -> throw Gantt404Exception(
          I18nText(
            "s.gantt.markers.forbidden.view",
            ganttId
          )
        )

        CustomMarkerPermission.CREATE -> throw Gantt404Exception(
          I18nText(
            "s.gantt.markers.forbidden.create",
            ganttId
          )
        )

        CustomMarkerPermission.EDIT -> throw Gantt404Exception(
          I18nText(
            "s.gantt.markers.forbidden.edit",
            ganttId
          )
        )
      }
  }
}
