/*
 * Serves REST endpoints that read and update one artificial task and suggest labels. Every
 * endpoint first calls checkLicense, which throws when the plugin is unlicensed or not available
 * to the current user. The read path turns the manager's field values into client-ready values
 * with toRest, adds the rendered description, and re-keys each field by its string field id.
 * Updates are handed to the manager, and its errors are returned in the body.
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.art.ArtificialTaskFieldValue
import com.almworks.jira.structure.art.ArtificialTaskManager
import com.almworks.jira.structure.art.DateTimeValue
import com.almworks.jira.structure.art.DateValue
import com.almworks.jira.structure.art.DurationHelper
import com.almworks.jira.structure.art.DurationValue
import com.almworks.jira.structure.art.UpdateTaskRequest
import com.almworks.jira.structure.art.UserValue
import com.almworks.jira.structure.art.cfKey
import com.almworks.jira.structure.art.storage.ATCustomFieldKey
import com.almworks.jira.structure.art.storage.ATSystemFieldKey
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource
import com.almworks.jira.structure.rest.v2.data.RestUpdateArtificialTaskField
import com.almworks.jira.structure.rest.v2.data.RestUpdateArtificialTaskResponse
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.license.StructureLicenseManager
import com.atlassian.jira.issue.RendererManager
import com.atlassian.jira.issue.customfields.impl.NumberCFType
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.label.LabelManager
import com.atlassian.jira.timezone.TimeZoneManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/artificial")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
class ArtificialTaskResource(
  private val artificialTaskManager: ArtificialTaskManager,
  private val licenseManager: StructureLicenseManager,
  private val fieldManager: FieldManager,
  private val helper: StructurePluginHelper,
  private val labelManager: LabelManager,
  private val timeZoneManager: TimeZoneManager,
  rendererManager: RendererManager,
  private val durationHelper: DurationHelper,
) : AbstractStructurePluginResource(helper) {

  /**
   * May be null; getDescriptionHtml then falls back to HTML-encoding the raw text.
   */
  private val renderer = rendererManager.getRendererForType("atlassian-wiki-renderer")

  @GET
  @Path("/{id}")
  fun getArtificialTask(@PathParam("id") id: Long): Response {
    checkLicense()
    // Only this read endpoint checks the feature flag; the update and label endpoints go straight
    // to the manager after checkLicense.
    if (!isArtificialTaskFeatureEnabled()) {
      return Response.status(Response.Status.NOT_FOUND).build()
    }
    val task = artificialTaskManager.getTask(id)
    val taskValues = task.fields
    // Kept under its own key alongside the plain field values, so clients get both raw and
    // rendered text.
    val descriptionHtml = mapOf("descriptionHtml" to getDescriptionHtml(taskValues.description))
    // System fields go through toRest. A custom number field is formatted by its own field type,
    // and gives null if the value is not a Double. A custom field that is missing or of another
    // type falls back to toRest.
    val taskRestValuesMap = taskValues.valuesForClient.mapValues { (key, value) ->
        when (key) {
        is ATSystemFieldKey -> value?.toRest()
        is ATCustomFieldKey -> {
          val customField =
            fieldManager.getCustomField(key.customFieldId.toString())
          when (val type = customField?.customFieldType) {
            is NumberCFType -> (value?.value as? Double)?.let { (type as NumberCFType).getStringFromSingularObject(it) }
            else -> value?.toRest()
          }
        }
      }
    }.mapKeys { (key, _) ->
        when (key) {
        is ATCustomFieldKey -> cfKey(key.customFieldId)
        is ATSystemFieldKey -> key.field.fieldId
      }
    }
    // After mapKeys, custom keys have become cfKey ids and system keys plain field ids. In the sum
    // the right map wins, so a field whose id equalled descriptionHtml would replace the rendered
    // text.
    val artificialTaskRestValues = descriptionHtml + taskRestValuesMap
    return Response.ok(artificialTaskRestValues).build()
  }

  @PUT
  @Path("/{id}")
  fun updateArtificialTask(
    @PathParam("id") id: Long,
    request: List<RestUpdateArtificialTaskField>
  ): Response {
    checkLicense()
    // Converts each DTO one-to-one and keeps the list order; no checks are made here.
    val requests = request.map { UpdateTaskRequest(it.field, it.value, it.delete) }
    // The manager reports problems as a collection, which is returned to the client in the body.
    val errors = artificialTaskManager.updateTask(id, requests)
    return ok(RestUpdateArtificialTaskResponse(errors.errors))
  }

  @GET
  @Path("/labels")
  fun getLabels(@QueryParam("input") input: String): Response {
    checkLicense()
    // Suggestions are computed for the current user, with the second argument passed as null.
    return ok(labelManager.getSuggestedLabels(StructureAuth.getUser(), null, input))
  }

  /**
   * The license check runs before the access check, so an unlicensed instance reports the license
   * problem even to users who lack access.
   */
  private fun checkLicense() {
    if (!licenseManager.isLicensed)
      throw StructureErrors.LICENSE_PROBLEM.withLocalizedMessage("s.item.edit.error.s-no-license")
    if (!helper.isStructureAvailableToCurrentUser) {
      throw StructureErrors.STRUCTURE_PLUGIN_ACCESS_DENIED.withLocalizedMessage("s.item.edit.error.s-access-denied")
    }
  }

  private fun getDescriptionHtml(description: String?): String {
    // A null renderer or a null render result leads to the encoding below instead.
    val htmlDescription = renderer?.render(description, null)
    if (htmlDescription != null) {
      return htmlDescription
    }
    return Util.htmlEncode(description)
  }

  /**
   * Dates become their ISO text, date-times become user-zone local text, durations become
   * formatted strings, users become their name, and any other value is returned unchanged.
   */
  private fun ArtificialTaskFieldValue.toRest(): Any =
    when (this) {
      is DateValue -> this.value.toString()
      is DateTimeValue -> this.value.toLocalDateTime().toIsoUserLocalDateTime()
      is DurationValue -> durationHelper.formatDurationMillis(this.value)
      is UserValue -> value.name
      else -> value
    }

  // Treats the value as system-zone local time and formats it in the logged-in user's zone
  private fun LocalDateTime.toIsoUserLocalDateTime(): String {
    val userZoneId = timeZoneManager.loggedInUserTimeZone.toZoneId()
    val systemZoneId = timeZoneManager.defaultTimezone.toZoneId()

    // For example, 10:00 with a UTC system zone and a UTC+02:00 user zone comes out as 12:00, with
    // no offset in the output.
    val zonedDateTime = this.atZone(systemZoneId)
    val userLocalDateTime = zonedDateTime.withZoneSameInstant(userZoneId)

    return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(userLocalDateTime)
  }
}
