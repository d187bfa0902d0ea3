/*
 * Collects the attributes of one Gantt bar in mutable fields and turns them into a GanttAttributes
 * value. Every setter stores its argument and returns the same builder through apply, so calls can
 * be chained in any order. A later call to the same setter overwrites the earlier value. A field
 * whose setter is never called keeps its default: null, false or empty flags. of() copies an
 * existing GanttAttributes into a fresh builder, and build() passes every field by name to the
 * GanttAttributes constructor.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.GanttConstraint
import com.atlassian.annotations.PublicApi
import java.time.Duration

/**
 * Holds no locks. build can be called more than once, and each call reads whatever the fields hold
 * at that moment.
 */
@PublicApi
class GanttAttributesBuilder {

    companion object {
        /**
         * JvmStatic lets Java callers write GanttAttributesBuilder.of(x) without going through
         * Companion.
         */
        @JvmStatic
        fun of(other: GanttAttributes) = with(other) {
            GanttAttributesBuilder()
                .constraint(constraint)
                .estimate(estimate)
                .timeTrackingValueUsed(isTimeTrackingValueUsed)
                .duration(duration)
                .progress(progress)
                .start(manualStart)
                .finish(manualFinish)
                .milestoneDate(milestoneDate)
                .resolutionDate(resolutionDate)
                .available(isAvailable)
                .milestone(isMilestone)
                .autoSchedule(isAutoScheduled)
                .defaultEstimateUsed(isDefaultEstimateUsed)
                .storyPoints(storyPoints)
                .security(security)
                .maxCapacity(maxCapacity)
                .resolved(isResolved)
                .useSprint(isSprintUsed)
                .sprintId(sprintId)
                .rapidViewId(rapidViewId)
                .levelingDelay(levelingDelay)
                .parentId(parentId)
                .connectedSubtasksCount(connectedSubtasksCount)
                .attributeFlags(attributeFlags)
                .sandboxFlags(sandboxFlags)
        }
    }

    private var constraint: GanttConstraint? = null
    private var estimate: Duration? = null
    /**
     * The Boolean fields start as false, so the matching flag reads false after build unless its
     * setter is called with true.
     */
    private var timeTrackingValueUsed: Boolean = false
    private var duration: Duration? = null
    private var progress: Double? = null
    private var manualStart: ManualDateTime? = null
    private var manualFinish: ManualDateTime? = null
    private var milestoneDate: ManualDateTime? = null
    private var resolutionDate: ManualDateTime? = null
    private var autoSchedule: Boolean = false
    private var defaultEstimateUsed: Boolean = false
    private var available: Boolean = false
    private var milestone: Boolean = false
    private var storyPoints: Double? = null
    private var security: Any? = null
    private var maxCapacity: Double? = null
    private var resolved: Boolean = false
    private var useSprint: Boolean = false
    private var sprintId: Long? = null
    private var rapidViewId: Long? = null
    private var levelingDelay: Long? = null
    private var parentId: Long? = null
    private var connectedSubtasksCount: Int? = null
    /**
     * Both flag fields start empty instead of null. Their setters substitute empty flags for null,
     * so build never receives null here.
     */
    private var attributeFlags: AttributeFlags<ClearAttributeFlag> = emptyAttributeFlags()
    private var sandboxFlags: AttributeFlags<BarSandboxFlag> = emptyAttributeFlags()

    fun constraint(value: GanttConstraint?) = apply { this.constraint = value }
    fun estimate(value: Duration?) = apply { this.estimate = value }
    fun timeTrackingValueUsed(value: Boolean) = apply { this.timeTrackingValueUsed = value }
    fun duration(value: Duration?) = apply { this.duration = value }
    fun progress(value: Double?) = apply { this.progress = value }
    fun start(start: ManualDateTime?) = apply { this.manualStart = start }
    fun finish(finish: ManualDateTime?) = apply { this.manualFinish = finish }
    fun milestoneDate(value: ManualDateTime?) = apply { this.milestoneDate = value }
    fun resolutionDate(value: ManualDateTime?) = apply { this.resolutionDate = value }
    /**
     * This setter alone takes a nullable Boolean. The check value == true maps null and false to
     * false and only true to true, so autoSchedule(null) leaves the bar not auto-scheduled.
     */
    fun autoSchedule(value: Boolean?) = apply { this.autoSchedule = value == true }
    fun defaultEstimateUsed(value: Boolean) = apply { this.defaultEstimateUsed = value }
    /**
     * Each no-argument overload only sets its flag to true. defaultEstimateUsed() is the same as
     * defaultEstimateUsed(true), and there is no shortcut for false.
     */
    fun defaultEstimateUsed() = defaultEstimateUsed(true)
    fun available(value: Boolean) = apply { this.available = value }
    fun available() = available(true)
    fun milestone(value: Boolean) = apply { this.milestone = value }
    fun milestone() = milestone(true)
    fun storyPoints(value: Double?) = apply { this.storyPoints = value }
    fun security(value: Any?) = apply { this.security = value }
    fun maxCapacity(value: Double?) = apply { this.maxCapacity = value }
    fun resolved(value: Boolean) = apply { this.resolved = value }
    fun resolved() = resolved(true)
    fun useSprint(value: Boolean) = apply { this.useSprint = value }
    fun sprintId(value: Long?) = apply { this.sprintId = value }
    fun rapidViewId(value: Long?) = apply { this.rapidViewId = value }
    fun parentId(value: Long?) = apply { this.parentId = value }
    fun levelingDelay(value: Long?) = apply { this.levelingDelay = value }
    fun connectedSubtasksCount(value: Int?) = apply { this.connectedSubtasksCount = value }
    /**
     * Passing null resets the flags to emptyAttributeFlags() rather than leaving the previous
     * value in place.
     */
    fun attributeFlags(value: AttributeFlags<ClearAttributeFlag>?) = apply { this.attributeFlags = value ?: emptyAttributeFlags() }
    fun sandboxFlags(value: AttributeFlags<BarSandboxFlag>?) = apply { this.sandboxFlags = value ?: emptyAttributeFlags() }

    /**
     * Builds a new GanttAttributes on each call. Reassigning a builder field afterwards does not
     * change an instance that was already built, because that instance received the value held at
     * call time.
     */
    fun build() = GanttAttributes(
        estimate = estimate,
        duration = duration,
        progress = progress,
        manualStart = manualStart,
        manualFinish = manualFinish,
        milestoneDate = milestoneDate,
        resolutionDate = resolutionDate,
        constraint = constraint,
        isAvailable = available,
        isMilestone = milestone,
        isAutoScheduled = autoSchedule,
        isDefaultEstimateUsed = defaultEstimateUsed,
        storyPoints = storyPoints,
        security = security,
        maxCapacity = maxCapacity,
        isResolved = resolved,
        isSprintUsed = useSprint,
        sprintId = sprintId,
        rapidViewId = rapidViewId,
        levelingDelay = levelingDelay,
        parentId = parentId,
        isTimeTrackingValueUsed = timeTrackingValueUsed,
        connectedSubtasksCount = connectedSubtasksCount,
        attributeFlags = attributeFlags,
        sandboxFlags = sandboxFlags
    )
}
