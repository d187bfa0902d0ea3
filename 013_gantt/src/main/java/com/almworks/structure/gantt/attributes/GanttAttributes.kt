/*
 * Holds the scheduling attributes of one Gantt bar as an immutable value with value-based
 * equality, and merges two such values field by field. Both flag sets are replaced by empty ones
 * when absent, so readers and merge can use them without null checks. Equality, hashing and the
 * string form all go through one ordered list of every property.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.GanttConstraint
import org.codehaus.jackson.annotate.JsonIgnoreProperties
import org.codehaus.jackson.map.annotate.JsonSerialize
import java.time.Duration

const val AS_RESOURCE_KEY = "asResourceKey"

/**
 * A bar's scheduling attributes as the providers read them (the form [GanttAttributesBuilder] builds). Missing flag
 * sets are empty.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
class GanttAttributes(
    val estimate: Duration?,
    val duration: Duration?,
    val progress: Double?,
    val manualStart: ManualDateTime?,
    val manualFinish: ManualDateTime?,
    val milestoneDate: ManualDateTime?,
    val resolutionDate: ManualDateTime?,
    val constraint: GanttConstraint?,
    val isAvailable: Boolean,
    val isMilestone: Boolean,
    val isAutoScheduled: Boolean,
    val isDefaultEstimateUsed: Boolean,
    val storyPoints: Double?,
    val security: Any?,
    val maxCapacity: Double?,
    val isResolved: Boolean,
    val isSprintUsed: Boolean,
    val sprintId: Long?,
    val rapidViewId: Long?,
    val levelingDelay: Long?,
    val parentId: Long?,
    val isTimeTrackingValueUsed: Boolean,
    val connectedSubtasksCount: Int?,
    attributeFlags: AttributeFlags<ClearAttributeFlag>?,
    sandboxFlags: AttributeFlags<BarSandboxFlag>?
) {
    /**
     * Defaulting here keeps both flag properties non-null even when a caller passes null, which
     * merge relies on when it calls with on them.
     */
    val attributeFlags: AttributeFlags<ClearAttributeFlag> = attributeFlags ?: emptyAttributeFlags()
    val sandboxFlags: AttributeFlags<BarSandboxFlag> = sandboxFlags ?: emptyAttributeFlags()

    /**
     * Any new property must be added to this list, or equals, hashCode and toString will ignore
     * it; both sides of equals build the list in the same order.
     */
    private fun values(): List<Any?> = listOf(estimate, duration, progress, manualStart, manualFinish, milestoneDate,
        resolutionDate, constraint, isAvailable, isMilestone, isAutoScheduled, isDefaultEstimateUsed, storyPoints, security,
        maxCapacity, isResolved, isSprintUsed, sprintId, rapidViewId, levelingDelay, parentId, isTimeTrackingValueUsed,
        connectedSubtasksCount, attributeFlags, sandboxFlags)

    /**
     * Two instances are equal when all listed values are equal pairwise, position by position.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is GanttAttributes && values() == other.values()

    override fun hashCode(): Int = values().hashCode()

    override fun toString(): String = "GanttAttributes" + values()

    companion object {
        /**
         * Combines two attribute sets where [a1] has priority: each value is a1's unless it is null, then a2's; flags are
         * ORed and flag sets joined. If either is null, the other is returned.
         */
        @JvmStatic
        fun merge(a1: GanttAttributes?, a2: GanttAttributes?): GanttAttributes? {
            // The other argument is returned as is, not rebuilt, so merge(null, x) is x itself and
            // merging two nulls gives null.
            if (a1 == null) return a2
            if (a2 == null) return a1
            // Nullable values fall back to a2 only when a1 has none, while booleans are ORed, so
            // a2 can turn a flag on but never off. For example, a1 with estimate null and
            // isMilestone false merged with a2 with estimate 2h and isMilestone true gives
            // estimate 2h and isMilestone true; had a1 held estimate 1h, 1h would win.
            return GanttAttributes(
                a1.estimate ?: a2.estimate,
                a1.duration ?: a2.duration,
                a1.progress ?: a2.progress,
                a1.manualStart ?: a2.manualStart,
                a1.manualFinish ?: a2.manualFinish,
                a1.milestoneDate ?: a2.milestoneDate,
                a1.resolutionDate ?: a2.resolutionDate,
                a1.constraint ?: a2.constraint,
                a1.isAvailable || a2.isAvailable,
                a1.isMilestone || a2.isMilestone,
                a1.isAutoScheduled || a2.isAutoScheduled,
                a1.isDefaultEstimateUsed || a2.isDefaultEstimateUsed,
                a1.storyPoints ?: a2.storyPoints,
                a1.security ?: a2.security,
                a1.maxCapacity ?: a2.maxCapacity,
                a1.isResolved || a2.isResolved,
                a1.isSprintUsed || a2.isSprintUsed,
                a1.sprintId ?: a2.sprintId,
                a1.rapidViewId ?: a2.rapidViewId,
                a1.levelingDelay ?: a2.levelingDelay,
                a1.parentId ?: a2.parentId,
                a1.isTimeTrackingValueUsed || a2.isTimeTrackingValueUsed,
                a1.connectedSubtasksCount ?: a2.connectedSubtasksCount,
                a1.attributeFlags.with(a2.attributeFlags),
                a1.sandboxFlags.with(a2.sandboxFlags)
            )
        }
    }
}
