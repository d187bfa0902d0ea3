/*
 * Turns a stored sandbox effect that edits one resource's settings (time zone, work calendar,
 * default capacity, availability) into an effect response for a Gantt chart. The resolve method
 * loads the item's current attributes and compares each supplied parameter against them. It then
 * either returns a valid response with a deferred builder and before and after messages, or an
 * empty response with only the before messages. The private messages extension renders every
 * collected change through the resource field formatters and joins the results with newlines.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.EffectProvider
import com.almworks.jira.structure.api.effect.EffectResponse
import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.action.data.AOChangeType
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider
import com.almworks.structure.gantt.calendar.WorkCalendarProvider
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.resources.ResourceAttributeChange
import com.almworks.structure.gantt.resources.ResourceAttributeProvider
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.rest.data.sandbox.history.change.AOChange
import com.almworks.structure.gantt.rest.data.sandbox.history.change.ChangeFormatterContext
import com.almworks.structure.gantt.rest.data.sandbox.history.change.Field
import com.almworks.structure.gantt.rest.data.sandbox.history.change.MessageVariant
import com.almworks.structure.gantt.sandbox.JiraTimezoneFormatter
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.util.JsonUtil
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.jira.timezone.TimeZoneService
import com.atlassian.jira.util.I18nHelper
import com.atlassian.sal.api.user.UserManager

import java.time.ZoneId

/**
 * Holds the services that resolve reads or hands to the change formatter context; only
 * attributeProvider is visible outside the class.
 */
class SandboxResourceSettingsEffectProvider(
  internal val attributeProvider: ResourceAttributeProvider,
  dateTimeFormatterFactory: DateTimeFormatterFactory,
  private val durationHelper: GanttDurationHelper,
  private val doubleConverter: DoubleConverter,
  private val userManager: UserManager,
  private val workCalendarProvider: WorkCalendarProvider,
  private val serviceProviderManager: JiraGanttServiceProviderManager,
  private val i18n: I18nHelper,
  private val jiraAgile: GreenHopperIntegration,
  private val resourceUtilityService: ResourceUtilityService,
  private val timeZoneService: TimeZoneService
) : EffectProvider {

  private val formatter = dateTimeFormatterFactory.formatter().forLoggedInUser()
  /**
   * Wrapped in lazy so the COMPLETE style is applied only when a formatter first asks for it; the
   * Lazy itself is passed into the context.
   */
  private val dateTimeFormatter = lazy { formatter.withStyle(DateTimeStyle.COMPLETE) }

  /**
   * A missing gantt id or item id stops resolution early, before any service or attribute lookup
   * runs.
   */
  override fun resolve(effect: StoredEffect): EffectResponse {
    val ganttId = effect.ganttId() ?: return noGanttResponse(emptyList())
    val itemId = effect.itemId()?.let { ItemIdentity.parse(it) } ?: return noGanttResponse(emptyList())

    // The resource settings provider taken from here is cast to ResourceCalendarProvider below,
    // and that cast fails if the provider is of another type.
    val serviceProvider = serviceProviderManager.getServiceProvider(ganttId)

    val ctx = ChangeFormatterContext(
      dateTimeFormatter = dateTimeFormatter,
      durationHelper = durationHelper,
      i18n = i18n,
      userManager = userManager,
      doubleConverter = doubleConverter,
      jiraAgile = jiraAgile,
      resourceUtilityService = resourceUtilityService,
      timezoneFormatter = JiraTimezoneFormatter(timeZoneService),
      workCalendarProvider = workCalendarProvider,
      resourceCalendarProvider = serviceProvider.resourceSettingsProvider as ResourceCalendarProvider
    )

    // Can be null when the load result has no entry for the item; then each comparison below runs
    // against null, so clearing a value on such an item counts as no difference.
    val originalValues = attributeProvider.load(ganttId, listOf(itemId))[itemId]
    val updateSet = UpdateSet<ResourceAttributeChange>()

    // A parameter holding the string "null" clears the attribute
    effect.parameters[PARAM_ZONE_ID]?.let {
      // Invalid zone ids make ZoneId.of throw. For example, "Europe/Paris" gives that zone, while
      // "null" gives a null zone meaning clear.
      val newZoneId = (it as? String)?.takeIf { zoneId -> zoneId != "null" }?.let(ZoneId::of)
      updateSet.add(ResourceAttributeChange.Zone(newZoneId), originalValues?.timezone != newZoneId)
    }

    effect.parameters[PARAM_WORK_CALENDAR_ID]?.let {
      // Non-numeric text makes toLong throw NumberFormatException.
      val newWorkCalendarId = (it as? String)?.takeIf { workCalendarId -> workCalendarId != "null" }?.toLong()
      updateSet.add(ResourceAttributeChange.Calendar(newWorkCalendarId), originalValues?.workCalendarId != newWorkCalendarId)
    }

    effect.parameters[PARAM_CAPACITY]?.let {
      val newCapacity = (it as? String)?.takeIf { capacity -> capacity != "null" }?.toInt()
      updateSet.add(ResourceAttributeChange.DefaultCapacity(newCapacity), originalValues?.resourceAvailability?.defaultCapacity != newCapacity)
    }

    effect.parameters[PARAM_AVAILABILITY]?.let {
      val newAvailability = (it as? String)?.takeIf { availability -> availability != "null" }.let { json ->
        JsonUtil.fromJson(json, ResourceAvailabilityDbDto::class.java)
      }?.let(ResourceAvailabilityDbDto.Companion::toModel)
      updateSet.add(ResourceAttributeChange.Availability(newAvailability), originalValues?.resourceAvailability != newAvailability)
    }

    // The boolean passed to add (value differs from the loaded one) feeds this check, so sending
    // values equal to the stored ones yields an empty response.
    return if (updateSet.hasRunnableUpdates()) {
      val effectResponse: () -> StoredEffect =
        SandboxResourceSettingsEffectProviderResolveEffectResponseClosure(ganttId, itemId, updateSet, this)
      EffectResponse.valid(
        effectResponse,
        I18nText(updateSet.messages(ctx, itemId)),
        I18nText(updateSet.messages(ctx, itemId, MessageVariant.PRE_CHANGE)),
        listOf(itemId)
      )
    } else {
      // Only pre-change text is shown when nothing would actually change.
      EffectResponse.empty(
        I18nText(updateSet.messages(ctx, itemId, MessageVariant.PRE_CHANGE)),
        listOf(itemId)
      )
    }
  }

  /**
   * Formats each change with the given variant, which defaults to POST_CHANGE, the form used for
   * the valid response's first message.
   */
  private fun UpdateSet<ResourceAttributeChange>.messages(
    ctx: ChangeFormatterContext,
    itemId: ItemIdentity,
    variant: MessageVariant = MessageVariant.POST_CHANGE
  ) = map { change ->
    val (key, newVal) = when (change) {
      is ResourceAttributeChange.Zone -> "C_ZONE_ID" to change.zoneId
      is ResourceAttributeChange.Calendar -> "C_CALENDAR_ID" to change.calendarId
      is ResourceAttributeChange.DefaultCapacity -> "C_DEFAULT_CAPACITY" to change.defaultCapacity
      is ResourceAttributeChange.Availability -> "C_AVAILABILITY" to change.availability
    }

    // A null new value becomes a CLEAR change, so "null" parameters read as a cleared field rather
    // than an update to an empty value.
    val formatterParam = AOChange(AOChangeType.UPDATE, newVal).takeIf { newVal != null } ?: AOChange(AOChangeType.CLEAR)

    Field.ofResource(key).toRest(ctx, itemId.toString(), formatterParam, variant)
  }.joinToString(separator = "\n", transform = SandboxResourceSettingsEffectProviderResolveMessagesClosure2)

  companion object {
    // EFFECT_PROVIDER_KEY is the provider's key; the PARAM_ constants are the parameter names
    // resolve looks up, each holding a string or "null".
    const val EFFECT_PROVIDER_KEY = "com.almworks.structure.gantt:gantt-sandbox-resource-settings-effect-provider"
    const val PARAM_ZONE_ID = "zoneId"
    const val PARAM_WORK_CALENDAR_ID = "workCalendarId"
    const val PARAM_CAPACITY = "capacity"
    const val PARAM_AVAILABILITY = "availability"
  }
}
