/*
 * Turns gantt model objects (visible and hidden bars, scheduling conflicts, dependencies, resource
 * settings, sprints and fix versions) into positional arrays and maps for REST responses, so a
 * reader must pick each value by its index. Timestamps pass through CalendarUtils to become UTC
 * date-time ids or date ids. Link types and resource identities are turned into strings by the
 * injected id factory. Nested values are built by calling the other toArray overloads, and the
 * class keeps no state besides that factory.
 */
package com.almworks.structure.gantt.rest

import com.almworks.integers.LongObjMap
import com.almworks.structure.commons.agile.Sprint
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.FixVersion
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.HiddenBar
import com.almworks.structure.gantt.attributes.adjustedEndDate
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import com.almworks.structure.gantt.links.BarDependencyId
import com.almworks.structure.gantt.resources.AvailabilityEntry
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.almworks.structure.gantt.scheduling.SchedulingConflict
import com.almworks.structure.gantt.services.ResourceSettings
import com.almworks.structure.gantt.util.Either
import com.atlassian.annotations.PublicApi

@PublicApi
class GanttArraySerializer(private val idFactory: GanttIdFactory) {
  /**
   * вернёт сериализованное представление бара
   *
   * @return [0, id, hideReason]
   * @return [1, id, start, finish, barType, estimate, fixedDuration, progress, freeSlack, totalSlack, storyPoints, maxCapacity, [](groupRows), conflicts, resourceAssignment, flagBits, sliceIndex, sprintId, rapidViewId, levelingDelay, parentId, connectedSubtasksCount, sandboxFlags]
   */
  fun toArray(barEither: Either<HiddenBar, GanttBar>): Array<Any?> =
    barEither.fold({hiddenBar ->
      arrayOf<Any?>(TYPE_HIDDEN, hiddenBar.rowId, hiddenBar.hidingReason.toString())
    }, {bar ->
      arrayOf<Any?>(TYPE_BAR,
        bar.rowId,
        CalendarUtils.utcDateTimeId(bar.startTimestamp),
        CalendarUtils.utcDateTimeId(bar.finishTimestamp),
        bar.barType.toString(),
        bar.estimate,
        bar.fixedDuration,
        bar.progress,
        bar.freeSlack,
        bar.totalSlack,
        bar.storyPoints,
        bar.maxCapacity,
        bar.groupRows.toArray().toNativeArray(),
        bar.schedulingConflicts.map(::toArray),
        bar.resourceAssignment,
        getFlags(bar),
        bar.sliceIndex,
        bar.sprintId,
        bar.rapidViewId,
        bar.levelingDelay,
        bar.parentId,
        bar.connectedSubtasksCount,
        bar.sandboxFlags)
    })

  // Note: keep this sorted by bit!
  private fun getFlags(bar: GanttBar): Int {
    // manualFields is true only when the bar is neither auto-scheduled nor driven by a sprint, and
    // the manual start, manual finish and resolution bits are set only in that case; a bar with a
    // manual start that is auto-scheduled gets no USE_MANUAL_START bit.
    val autoScheduled = bar.isAutoScheduled
    val sprintUsed = bar.isSprintUsed
    val manualFields = !autoScheduled && !sprintUsed

    // The result is built by OR-ing single-bit constants; for example, a bar that uses the default
    // estimate and is resolved gives 1 or 128 = 129.
    var result = 0
    if (bar.isDefaultEstimateUsed)
      result = result or DEFAULT_ESTIMATE_USED
    if (bar.hasManualStart() && manualFields)
      result = result or USE_MANUAL_START
    if (bar.hasManualFinish() && manualFields)
      result = result or USE_MANUAL_FINISH
    // The deadline bit needs only that the bar is not auto-scheduled, so unlike the manual bits it
    // can still be set on a sprint bar.
    if (bar.hasMilestone() && !autoScheduled)
      result = result or USE_DEADLINE
    if (bar.hasResourceError())
      result = result or HAS_RESOURCE_ERROR
    // A bar that uses a sprint but is auto-scheduled reports no USE_SPRINT bit.
    if (sprintUsed && !autoScheduled)
      result = result or USE_SPRINT
    if (bar.hasResolutionOnly() && manualFields)
      result = result or USE_RESOLUTION
    if (bar.resolved)
      result = result or IS_RESOLVED
    if (bar.hasChangeableType())
      result = result or HAS_CHANGEABLE_TYPE
    if (bar.isTimeTrackingValueUsed)
      result = result or IS_TIME_TRACKING_VALUE_USED
    if (bar.isMilestoneAtSameDayStart)
      result = result or IS_MILESTONE_AT_SAME_DAY_START
    if (bar.isInBacklog)
      result = result or IS_IN_BACKLOG
    return result
  }

  /**
   * The ignored state is sent as 1 or 0, and expectedTime becomes a UTC date-time id like the
   * bar's start and finish.
   */
  fun toArray(conflict: SchedulingConflict) =
    arrayOf<Any?>(
      conflict.type.name,
      CalendarUtils.utcDateTimeId(conflict.expectedTime),
      conflict.diff,
      conflict.maxEstimate,
      if (conflict.isIgnored) 1 else 0
    )

  /**
   * When the dependency has no error, the error slot is 0; link type ids are serialized one by one
   * through the id factory.
   */
  fun toArray(dep: BarDependency) =
    arrayOf<Any?>(
      dep.type.id,
      dep.sourceRow,
      dep.targetRow,
      dep.linkTypeIds.map { idFactory.serializeLinkType(it) }.toTypedArray(),
      dep.error?.id ?: 0,
      dep.lagTime,
      dep.isDefaultLagTime
    )

  /**
   * Holds only the type, source row and target row that identify a dependency, without link types,
   * error or lag.
   */
  fun toArray(id: BarDependencyId) = arrayOf<Any?>(id.type.id, id.sourceRow, id.targetRow)

  /**
   * The order of elements is the contract with the reader: availability becomes a nested
   * [defaultCapacity, entries] array, and timeline allocation becomes a list of [start, finish,
   * weight] arrays.
   */
  fun toArray(resourceSettings: ResourceSettings): Array<Any?> {
    return arrayOf(
      resourceSettings.name,
      resourceSettings.workCalendar.id,
      toArray(resourceSettings.availability),
      resourceSettings.zoneId.toString(),
      resourceSettings.allocation.timelineAllocation.map(::toArray),
      resourceSettings.allocation.backlogAllocation,
      resourceSettings.sandboxFlags.toBitVector()
    )
  }

  fun toArray(availability: ResourceAvailability): Array<Any?> {
    // Each availability entry becomes a [fromDateId, toDateId, percents] triple inside a nested
    // array after the default capacity.
    return arrayOf(availability.defaultCapacity as Any, availability.entries.map { toArray(it) }.toTypedArray())
  }

  fun toArray(availabilityEntry: AvailabilityEntry): Array<Any?> {
    return arrayOf(availabilityEntry.fromDateId, availabilityEntry.toDateId, availabilityEntry.percents)
  }

  fun toArray(range: WeighedTimestampRange) =
    arrayOf<Any?>(CalendarUtils.utcDateTimeId(range.start), CalendarUtils.utcDateTimeId(range.finish), range.weight)

  /**
   * Keys are resource identities serialized by the id factory; if two identities give the same
   * string, toMap keeps the later entry.
   */
  fun toMap(resourceSettings: Map<ItemIdentity, ResourceSettings>): Map<String, Array<Any?>> =
    resourceSettings
      .map { idFactory.serializeResource(it.key) to toArray(it.value) }
      .toMap()

  /**
   * The state is sent as a number through code(), and the end date is adjustedEndDate rather than
   * a raw end field.
   */
  fun toArray(sprint: Sprint): Array<Any?> =
    arrayOf(
      sprint.sprintId,
      sprint.rapidViewId,
      sprint.name,
      sprint.state.code(),
      CalendarUtils.toDateId(sprint.startDate),
      CalendarUtils.toDateId(sprint.adjustedEndDate)
    )

  fun toArray(version: FixVersion): Array<Any?> =
    arrayOf(version.id, version.name, CalendarUtils.toDateId(version.date), version.projectKey)


  /**
   * Gives the same shape as toSprintsMap, but reads from a LongObjMap into a HashMap sized to
   * match the source.
   */
  fun toMap(sprints: LongObjMap<List<Sprint>>): Map<Long, List<Array<Any?>>> =
    HashMap<Long, List<Array<Any?>>>(sprints.size()).let { res ->
      sprints.forEach { res[it.left()] = it.right().map { sprint -> toArray(sprint) } }
      res
    }

  fun toSprintsMap(sprints: Map<Long, List<Sprint>>) : Map<Long, List<Array<Any?>>> =
    sprints.mapValues { it.value.map { sprint -> toArray(sprint) } }
}
