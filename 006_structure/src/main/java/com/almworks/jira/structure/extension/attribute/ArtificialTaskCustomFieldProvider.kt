/*
 * Builds attribute loaders that read custom field values of artificial tasks for "customfield"
 * attribute specs. createAttributeLoader resolves the field from the spec's fieldId. Sprint fields
 * take their own path first. Every other field is routed by the requested value format to a
 * loader. Each loader is an ArtificialTaskCustomFieldLoader combining a raw-value getter, a
 * mapping to the attribute type and an optional trail identity. HTML for date-time fields is
 * derived from the TIME form of the same spec and rendered through epochMillisToHtml.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.art.ArtificialTaskManager
import com.almworks.jira.structure.art.ArtificialTaskValues
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.util.JiraFieldUtils
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.issue.CustomFieldManager

import java.util.function.Function

class ArtificialTaskCustomFieldProvider(
  private val artificialTaskManager: ArtificialTaskManager,
  private val customFieldManager: CustomFieldManager,
  override val timeFormatter: DateTimeFormatterFactory,
  val greenHopperIntegration: GreenHopperIntegration
) : AttributeLoaderProvider, ArtificialTaskDateTimeProvider {
  override fun createAttributeLoader(spec: AttributeSpec<*>, context: AttributeProviderContext): AttributeLoader<*>? {
    // Any spec id other than "customfield" yields no loader.
    if ("customfield" != spec.id) return null

    // A missing fieldId or a fieldId of 0 yields no loader, as does an id the field manager cannot
    // resolve.
    val fieldId = spec.params.getLong("fieldId")
      ?.takeIf { it != 0L } ?: return null
    val field = customFieldManager.getCustomFieldObject(fieldId) ?: return null;
    // This check runs before the format switch, so a sprint field always gets a TEXT loader,
    // whatever format the spec asked for.
    if (GreenHopperIntegration.isSprintField(field.customFieldType)) {
      // sprint fields store the sprint id: shown as the sprint name, trailed by the sprint identity
      return fieldLoader(
        spec.`as`(ValueFormat.TEXT),
        ArtificialTaskValues::getLong,
        { sprintId -> sprintId?.let { greenHopperIntegration.sprintServicesWrapper.getSprint(StructureAuth.getUser(), it) }?.name },
        { sprintId -> sprintId?.let { CoreIdentities.sprint(it) } }
      )
    }
    // The schema type matters only to the HTML and TIME branches, which accept date-time fields
    // alone.
    val fieldType = field.jsonSchema.type
    return when (spec.format) {
      ValueFormat.NUMBER -> fieldLoader(spec.`as`(ValueFormat.NUMBER), ArtificialTaskValues::getDouble)
      // A null string value falls back to the field's text value.
      ValueFormat.TEXT ->   fieldLoader(spec.`as`(ValueFormat.TEXT), { values, id -> values.getString(id) ?: values.getText(id) })
      ValueFormat.HTML -> htmlFieldLoader(spec.`as`(ValueFormat.HTML), fieldType)
      ValueFormat.TIME -> dateFieldLoader(spec.`as`(ValueFormat.TIME), fieldType)
      CoreAttributeSpecs.Format.USER -> fieldLoader(spec.`as`(CoreAttributeSpecs.Format.USER), ArtificialTaskValues::getUser)
      else -> null
    }
  }

  private fun dateFieldLoader(spec: AttributeSpec<Long>, fieldType: String): AttributeLoader<Long>? =
    if (JiraFieldUtils.isDateTimeCustomField(fieldType)) {
      // The Date-typed timestamp is mapped to epoch milliseconds; a null timestamp stays null.
      fieldLoader(spec, ArtificialTaskValues::getTimestamp, { timestamp -> timestamp?.time })
    } else null

  private fun htmlFieldLoader(spec: AttributeSpec<String>, fieldType: String): AttributeLoader<String>? =
    if (JiraFieldUtils.isDateTimeCustomField(fieldType)) {
      val spec1 = spec.`as`(ValueFormat.TIME)
      // The HTML value is computed from the TIME attribute, so an HTML cell shares the date-time
      // gate of dateFieldLoader.
      derivedArtificialTaskLoader(spec, spec1, this::epochMillisToHtml).build()
    } else null

  /**
   * The getter extracts a raw T from the task values and map converts it to the attribute type R.
   * The optional trailFunction yields an item identity for the value, as the sprint branch uses.
   */
  private fun <T, R> fieldLoader(
    spec: AttributeSpec<R>,
    getter: (ArtificialTaskValues, Long) -> T?,
    map: Function<T?, R?>,
    trailFunction: Function<T?, ItemIdentity?>? = null
  ) =
    ArtificialTaskCustomFieldLoader(spec, artificialTaskManager, getter, map, trailFunction)

  /**
   * This overload suits getters that already return the attribute's type, so the mapping is the
   * identity.
   */
  private fun <T> fieldLoader(
    spec: AttributeSpec<T>,
    getter: (ArtificialTaskValues, Long) -> T?
  ) =
    fieldLoader(spec, getter, Function.identity())
}
