/*
 * Turns a stored sandbox history change into a REST change entry for a Gantt bar or a resource.
 * The companion maps a stored column name to one field object. That object's toRest asks its
 * Formatter for the localized message text and, when the change carries a value, for a parameter,
 * then wraps both with the bar's label or the resolved resource. Each field object pairs a message
 * key fragment with the formatter that renders its values.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.rest.data.sandbox.history.ItemLabel
import com.almworks.structure.gantt.rest.data.sandbox.history.RestHistoryChange
import com.almworks.structure.gantt.rest.data.sandbox.history.RestResource

@Suppress("unused")
sealed class Field(
    internal val i18nKey: String,
    internal val formatter: Formatter
) {
    /**
     * Fields of a bar; their entries always use the post-change message variant, since toRest
     * passes no variant to the formatter.
     */
    abstract class BarField(
        i18nKey: String,
        formatter: Formatter
    ) : Field(i18nKey, formatter) {
        fun toRest(
            ctx: ChangeFormatterContext,
            itemLabel: ItemLabel,
            change: AOChange,
        ): RestHistoryChange.Bar {
            val text = formatter.text(ctx, i18nKey, change)
            // A null value yields a null parameter, so a formatter's param is only called with a
            // non-null value.
            val param = change.value?.let { formatter.param(it, ctx) }
            return RestHistoryChange.Bar(itemLabel, text, param)
        }
    }

    abstract class ResourceField(
        i18nKey: String,
        formatter: Formatter
    ) : Field(i18nKey, formatter) {
        fun toRest(
            ctx: ChangeFormatterContext,
            resourceKey: String,
            change: AOChange,
            variant: MessageVariant = MessageVariant.POST_CHANGE,
        ): RestHistoryChange.Resource {
            // The resource key string is parsed into an identity and resolved to a REST resource
            // with the user manager from the context.
            val resourceId = ItemIdentity.parse(resourceKey)
            val resource = RestResource.of(resourceId, ctx.userManager)
            // Unlike bar fields, the caller may pass PRE_CHANGE here to get the message that
            // describes the state before the change.
            val text = formatter.text(ctx, i18nKey, change, variant)
            val param = change.value?.let { formatter.param(it, ctx) }
            return RestHistoryChange.Resource(resource, text, param)
        }
    }

    object LevelingDelay : BarField("levelingDelay", DurationFormatter)
    object ManualStart : BarField("manualStart", DateFormatter)
    object ManualFinish : BarField("manualFinish", DateFormatter)
    object MilestoneDate : BarField("milestoneDate", DateFormatter)
    object Estimate : BarField("estimate", DurationFormatter)
    object MaxCapacity : BarField("maxUnits", NumberFormatter)
    object AutoSchedule : BarField("autoSchedule", AutoScheduleFormatter)
    object LevelingPriority : BarField("levelingPriority", NumberFormatter)
    object FixedDuration : BarField("duration", DurationFormatter)
    object SprintId : BarField("sprintId", SprintFormatter)
    object ResourceItemId : BarField("resourceItemId", ResourceFormatter)

    object Availability : ResourceField("availability", AvailabilityFormatter)
    object Calendar : ResourceField("calendar", CalendarFormatter)
    object DefaultCapacity : ResourceField("defaultUnits", ResourceUnitsFormatter)
    object ZoneId : ResourceField("zone", TimezoneFormatter)

    companion object {
        // Maps a stored change column name to its bar field
        fun ofBar(name: String): BarField {
            // Any column name not listed throws IllegalArgumentException; for example "C_DEADLINE"
            // resolves to MilestoneDate, whose key fragment is "milestoneDate".
            return when (name) {
                "C_FIXED_DURATION" -> FixedDuration
                "C_SPRINT_ID" -> SprintId
                "C_LEVELING_PRIORITY" -> LevelingPriority
                "C_ESTIMATE" -> Estimate
                "C_AUTO_SCHEDULE" -> AutoSchedule
                "C_MAX_CAPACITY" -> MaxCapacity
                "C_RESOURCE" -> ResourceItemId
                "C_MANUAL_FINISH" -> ManualFinish
                "C_MANUAL_START" -> ManualStart
                "C_DEADLINE" -> MilestoneDate
                else -> throw IllegalArgumentException("not implemented: $name")
            }
        }

        // Maps a stored change column name to its resource field
        fun ofResource(name: String): ResourceField {
            // Same contract as ofBar: an unlisted name such as "C_FIXED_DURATION" throws here,
            // since it is only a bar column.
            return when (name) {
                "C_AVAILABILITY" -> Availability
                "C_CALENDAR_ID" -> Calendar
                "C_DEFAULT_CAPACITY" -> DefaultCapacity
                "C_ZONE_ID" -> ZoneId
                else -> throw IllegalArgumentException("not implemented: $name")
            }
        }
    }
}
