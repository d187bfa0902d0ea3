/*
 * Collects the values for a GanttAttributes step by step and then creates it in one constructor
 * call. Each setter stores one field and returns the same builder through apply, so calls can be
 * chained. build() passes the current field values to the GanttAttributes constructor by position.
 * of() copies all 22 properties of an existing GanttAttributes into a new builder, so a caller can
 * change a few of them and build a modified copy. Nullable fields that are never set stay null,
 * and Boolean flags stay false.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.GanttConstraint
import java.time.Duration

/**
 * The builder is mutable, and build() does not clear its fields. Calling build() twice therefore
 * produces two attribute objects with the same values, and later setter calls affect every
 * following build().
 */
class GanttAttributesBuilder {
  private var constraint: GanttConstraint? = null
  private var estimate: Duration? = null
  private var duration: Duration? = null
  private var progress: Double? = null
  private var manualStart: ManualDateTime? = null
  private var manualFinish: ManualDateTime? = null
  private var milestoneDate: ManualDateTime? = null
  private var resolutionDate: ManualDateTime? = null
  /**
   * These Boolean flags start as false. The no-argument overloads further down set their flag to
   * true and leave it there.
   */
  private var autoSchedule = false
  private var defaultEstimateUsed = false
  private var available = false
  private var milestone = false
  private var storyPoints: Double? = null
  private var security: Any? = null
  private var maxCapacity: Double? = null
  private var resolved = false
  private var useSprint = false
  private var sprintId: Long? = null
  private var rapidViewId: Long? = null
  private var subtask = false
  private var levelingDelay: Long? = null
  private var levelingPriority: Int? = null

  companion object {
    @JvmStatic
    fun of(other: GanttAttributes) : GanttAttributesBuilder = GanttAttributesBuilder()
      .constraint(other.constraint)
      .estimate(other.estimate)
      .duration(other.duration)
      .progress(other.progress)
      .start(other.manualStart)
      .finish(other.manualFinish)
      .milestoneDate(other.milestoneDate)
      .resolutionDate(other.resolutionDate)
      .available(other.isAvailable)
      .milestone(other.isMilestone)
      .autoSchedule(other.isAutoScheduled)
      .defaultEstimateUsed(other.isDefaultEstimateUsed)
      .storyPoints(other.storyPoints)
      .security(other.security)
      .maxCapacity(other.maxCapacity)
      .resolved(other.isResolved)
      .useSprint(other.isSprintUsed)
      .sprintId(other.sprintId)
      .rapidViewId(other.rapidViewId)
      .subtask(other.isSubtask)
      .levelingDelay(other.levelingDelay)
      .levelingPriority(other.levelingPriority)
  }

  fun constraint(value: GanttConstraint?): GanttAttributesBuilder = this.apply { this.constraint = value }
  fun estimate(value: Duration?): GanttAttributesBuilder = this.apply { this.estimate = value }
  fun duration(value: Duration?): GanttAttributesBuilder = this.apply { this.duration = value }
  fun progress(value: Double?): GanttAttributesBuilder = this.apply { this.progress = value }
  /**
   * The start and finish setters write manualStart and manualFinish. Their names do not match the
   * fields they set.
   */
  fun start(start: ManualDateTime?): GanttAttributesBuilder = this.apply { this.manualStart = start }
  fun finish(finish: ManualDateTime?): GanttAttributesBuilder = this.apply { this.manualFinish = finish }
  fun milestoneDate(value: ManualDateTime?): GanttAttributesBuilder = this.apply { this.milestoneDate = value }
  fun resolutionDate(value: ManualDateTime?): GanttAttributesBuilder = this.apply { this.resolutionDate = value }
  fun autoSchedule(value: Boolean): GanttAttributesBuilder = this.apply { this.autoSchedule = value }
  fun defaultEstimateUsed(value: Boolean): GanttAttributesBuilder = this.apply { this.defaultEstimateUsed = value }
  fun defaultEstimateUsed(): GanttAttributesBuilder = defaultEstimateUsed(true)
  fun available(value: Boolean): GanttAttributesBuilder = this.apply { this.available = value }
  fun available(): GanttAttributesBuilder = available(true)
  fun milestone(value: Boolean): GanttAttributesBuilder = this.apply { this.milestone = value }
  fun milestone(): GanttAttributesBuilder = milestone(true)
  fun storyPoints(value: Double?): GanttAttributesBuilder = this.apply { this.storyPoints = value }
  fun security(value: Any?): GanttAttributesBuilder = this.apply { this.security = value }
  fun maxCapacity(value: Double?): GanttAttributesBuilder = this.apply { this.maxCapacity = value }
  fun resolved(value: Boolean): GanttAttributesBuilder = this.apply { this.resolved = value }
  fun resolved(): GanttAttributesBuilder = this.resolved(true)
  fun useSprint(value: Boolean): GanttAttributesBuilder = this.apply { this.useSprint = value }
  fun sprintId(value: Long?): GanttAttributesBuilder = this.apply { this.sprintId = value }
  fun rapidViewId(value: Long?): GanttAttributesBuilder = this.apply { this.rapidViewId = value }
  fun subtask(value: Boolean): GanttAttributesBuilder = this.apply { this.subtask = value }
  fun levelingDelay(value: Long?): GanttAttributesBuilder = this.apply { this.levelingDelay = value }
  fun levelingPriority(value: Int?): GanttAttributesBuilder = this.apply { this.levelingPriority = value }
  /**
   * The argument order here follows the GanttAttributes constructor, not the order the fields are
   * declared in; for example, constraint comes after resolutionDate. Several neighbouring
   * arguments share a type, such as estimate and duration (both Duration) or the run of Booleans.
   * Swapping two of them would still compile but would silently mix up the values.
   */
  fun build(): GanttAttributes = GanttAttributes(estimate, duration, progress, manualStart, manualFinish,
    milestoneDate, resolutionDate, constraint, available, milestone, autoSchedule, defaultEstimateUsed,
    storyPoints, security, maxCapacity, resolved, useSprint, sprintId, rapidViewId, subtask, levelingDelay, levelingPriority)
}
