/*
 * Describes stored bar attributes and converts them into GanttAttributes for one slice.
 * internalToGanttAttributes maps stored epoch-millisecond dates through the slice's scheduling
 * fields. It drops max capacity and fixed duration when the slice reads them from an existing
 * field, and it calls buildSandboxFlags only in sandbox mode. That function checks a list of
 * predicate and flag pairs against the stored values, the clear flags and the slice settings, and
 * adds each flag whose predicate holds.
 */
package com.almworks.structure.gantt.attributes

import com.atlassian.annotations.PublicApi
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.resources.ResourceValueSerializer
import com.almworks.structure.gantt.resources.TypedResourceValue
import java.time.Duration
import java.time.Instant

/**
 * Read-only view of one item's stored attributes; the converter reads dates as epoch milliseconds
 * and estimate and fixed duration as milliseconds.
 */
@PublicApi
interface InternalBarAttributes {
    val itemId: String
    /**
     * Bar type text; BarType.isMilestone decides from it whether the bar is a milestone.
     */
    val type: String?
    val manualStart: Long?
    val manualFinish: Long?
    val milestoneDate: Long?

    val estimate: Long?
    val maxCapacity: Double?
    val isAutoScheduled: Boolean?
    val levelingPriority: Int?
    val fixedDuration: Long?
    val attributeFlags: Long?
    val rapidViewId: Long?
    val sprintId: Long?
    val resource: String?
}

/**
 * attributeFlags is decoded as a bit vector of ClearAttributeFlag values, and the result is true
 * when the flag is in the decoded set.
 */
fun InternalBarAttributes.hasClearFlag(flag: ClearAttributeFlag) =
        fromBitVector<ClearAttributeFlag>(attributeFlags).contains(flag)

/**
 * Returns null for null attributes. A date is kept only when its scheduling field has a spec and
 * the stored value is positive, so a zero timestamp yields no date.
 */
fun internalToGanttAttributes(
        attributes: InternalBarAttributes?,
        sliceInfo: SliceInfo,
        resourceUtilityService: ResourceUtilityService?,
        resourceValueSerializer: ResourceValueSerializer?,
        isSandbox: Boolean): GanttAttributes? =
        attributes?.let { gantt ->
            val flags = fromBitVector<ClearAttributeFlag>(gantt.attributeFlags)
            val gStart = getDateTime(gantt.manualStart, sliceInfo.schedulingSettings.start)
            val gFinish = getDateTime(gantt.manualFinish, sliceInfo.schedulingSettings.finish)
            val gMilestoneDate = getDateTime(gantt.milestoneDate, sliceInfo.schedulingSettings.milestone)
            val milestone = BarType.isMilestone(gantt.type)
            // When the slice reads max capacity from an existing field, the stored value is not
            // passed on.
            val maxCapacity = if (sliceInfo.maxCapacityIsExistingField) null else gantt.maxCapacity
            val estimate =  gantt.estimate?.let { Duration.ofMillis(it)}
            val autoSchedule = gantt.isAutoScheduled
            // Fixed duration follows the same rule; for example, a stored 3600000 becomes a
            // one-hour Duration when it is kept.
            val fixedDuration = (if (sliceInfo.fixedDurationIsExistingField) null else gantt.fixedDuration)
                    ?.let { Duration.ofMillis(it) }
            // Outside sandbox mode, no sandbox flags are computed.
            val sandboxFlags = if (isSandbox) {
                buildSandboxFlags(flags, gantt, sliceInfo, resourceUtilityService, resourceValueSerializer)
            } else emptyAttributeFlags<BarSandboxFlag>()

            GanttAttributesBuilder()
                .estimate(estimate)
                .duration(fixedDuration)
                .start(gStart)
                .finish(gFinish)
                .milestoneDate(gMilestoneDate)
                .maxCapacity(maxCapacity)
                .autoSchedule(autoSchedule)
                .milestone(milestone)
                .sprintId(gantt.sprintId)
                .rapidViewId(gantt.rapidViewId)
                .attributeFlags(flags)
                .sandboxFlags(sandboxFlags)
                .build()
        }

/**
 * Sets each flag whose predicate holds. Most predicates need a stored value or the matching clear
 * flag, and some also need a slice setting such as a date spec or sprint use.
 */
fun buildSandboxFlags(
        flags: AttributeFlags<ClearAttributeFlag>,
        attributes: InternalBarAttributes,
        sliceInfo: SliceInfo,
        resourceUtilityService: ResourceUtilityService?,
        resourceValueSerializer: ResourceValueSerializer?
): AttributeFlags<BarSandboxFlag> {
    // With no resource or no serializer, resourceValue stays null, which keeps RESOURCE_SANDBOXED
    // off.
    val resourceValue = attributes.resource?.let { resourceValueSerializer?.parse(it) }
    return listOf(
            Pair({
                // Leveling priority is sandboxed only when the slice does not rank by it.
                !sliceInfo.levelingPriorityIsRank
                        && (attributes.levelingPriority != null
                        || flags.contains(ClearAttributeFlag.CLEAR_LEVELING_PRIORITY)) },
                    BarSandboxFlag.LEVELING_PRIORITY_SANDBOXED),

            Pair({ sliceInfo.schedulingSettings.isSprintUsed &&
                    (attributes.sprintId != null
                            || flags.contains(ClearAttributeFlag.CLEAR_SPRINT_ID)) },
                    BarSandboxFlag.SPRINT_SANDBOXED),

            Pair({ isResourceSandboxed(resourceUtilityService, sliceInfo.resourceSpec, resourceValue) },
                    BarSandboxFlag.RESOURCE_SANDBOXED),

            Pair({ sliceInfo.schedulingSettings.isSprintUsed &&
                    (attributes.rapidViewId != null
                            || flags.contains(ClearAttributeFlag.CLEAR_RAPID_VIEW_ID)) },
                    BarSandboxFlag.SPRINT_SANDBOXED),

            Pair({ (attributes.fixedDuration != null
                    || (flags.contains(ClearAttributeFlag.CLEAR_FIXED_DURATION))) },
                    BarSandboxFlag.FIXED_DURATION_SANDBOXED),

            Pair({ attributes.isAutoScheduled != null }, BarSandboxFlag.AUTO_SCHEDULED_SANDBOXED),

            Pair({ (attributes.estimate != null
                    || flags.contains(ClearAttributeFlag.CLEAR_ESTIMATE)) },
                    BarSandboxFlag.ESTIMATE_SANDBOXED),

            Pair({ (attributes.maxCapacity != null
                    || flags.contains(ClearAttributeFlag.CLEAR_MAX_UNITS)) },
                    BarSandboxFlag.MAX_UNITS_SANDBOXED),

            Pair({ sliceInfo.schedulingSettings.start.spec != null
                    && (attributes.manualStart != null || flags.contains(ClearAttributeFlag.CLEAR_START))},
                    BarSandboxFlag.START_SANDBOXED),

            Pair({ sliceInfo.schedulingSettings.finish.spec != null
                    && (attributes.manualFinish != null || flags.contains(ClearAttributeFlag.CLEAR_FINISH))},
                    BarSandboxFlag.FINISH_SANDBOXED),

            Pair({ sliceInfo.schedulingSettings.milestone.spec != null
                    && (attributes.milestoneDate != null
                    || flags.contains(ClearAttributeFlag.CLEAR_MILESTONE_DATE))},
                    BarSandboxFlag.MILESTONE_SANDBOXED)
    ).fold(emptyAttributeFlags<BarSandboxFlag>()) { acc, (predicate, flag) ->
        if (predicate()) {
            // Two pairs map to SPRINT_SANDBOXED, so either a sprint id or a rapid view id, or its
            // clear flag, sets it.
            acc.plus(flag)
        } else acc
    }
}

/**
 * Needs the service, a resource spec and a parsed value; if any one is missing the result is
 * false, otherwise the service decides whether the value matches the spec.
 */
private fun isResourceSandboxed(
        resourceUtilityService: ResourceUtilityService?,
        resourceSpec: AttributeSpec<*>?,
        resourceValue: TypedResourceValue?): Boolean =
        if (resourceUtilityService != null && resourceSpec != null && resourceValue != null) {
            resourceUtilityService.isSpecAndResourceValueMatched(resourceSpec, resourceValue)
        } else false

/**
 * Timestamps pass through constraintTimestamp before conversion; for example, a manualStart of 0
 * or null gives null, and so does a field without a spec.
 */
private fun getDateTime(timestamp: Long?, field: SchedulingField): ManualDateTime? =
        if (field.spec != null && timestamp != null && timestamp > 0) {
            Instant.ofEpochMilli(constraintTimestamp(timestamp)).let { field.fromAo(it) }
        } else null
