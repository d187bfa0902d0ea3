/*
 * Gives user action handlers one view of a gantt: its identity and type, localized text, the
 * change factories and per-row lookups. Each scheduler helper first resolves the row's resource
 * assignments. It then builds a scheduler from either those resources' work calendar or a timeline
 * index over them, always in the zone the caller passes in.
 */
package com.almworks.structure.gantt.action.user

import com.almworks.integers.LongArray
import com.almworks.integers.LongOpenHashSet
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.action.data.ConflictChangeFactory
import com.almworks.structure.gantt.action.data.ExternalChangeFactory
import com.almworks.structure.gantt.action.data.InternalChangeFactory
import com.almworks.structure.gantt.action.data.MarkerChangeFactory
import com.almworks.structure.gantt.action.data.MemoChangeFactory
import com.almworks.structure.gantt.action.data.PlanningTaskChangeFactory
import com.almworks.structure.gantt.action.data.ResourceLevelingChangeFactory
import com.almworks.structure.gantt.action.data.SandboxChangeFactory
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.calendar.CalendarScheduler
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.config.GanttConfigBean
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.resources.ResourceValueConverter
import com.almworks.structure.gantt.settings.GanttFeature
import java.time.ZoneId

/**
 * Both type parameters pass straight through to GanttServiceProvider, so handlers receiving
 * UserActionContext<*, *> work with any config bean.
 */
interface UserActionContext<ConfigBean : GanttConfigBean, EstimateUpdateParameters> : GanttServiceProvider<ConfigBean, EstimateUpdateParameters> {

    val gantt: IGantt

    val ganttId get() = gantt.id

    val structureId get() = gantt.structureId

    /**
     * True only for gantts of type SANDBOX.
     */
    val isSandbox get() = gantt.type == GanttType.SANDBOX

    val i18n: I18n

    val internalChangeFactory: InternalChangeFactory
    val externalChangeFactory: ExternalChangeFactory
    val conflictChangeFactory: ConflictChangeFactory
    val resourceLevelingChangeFactory: ResourceLevelingChangeFactory
    val sandboxChangeFactory: SandboxChangeFactory
    val memoChangeFactory: MemoChangeFactory
    val planningTaskChangeFactory: PlanningTaskChangeFactory
    val markerChangeFactory: MarkerChangeFactory

    val timelineIndexProvider: TimelineIndexProvider

    val resourceValueConverter: ResourceValueConverter

    fun isFeatureEnabled(feature: GanttFeature): Boolean

    fun getGanttBar(rowId: Long): GanttBar?

    fun getBarAttributes(rowId: Long): GanttAttributes? =
        attributeProvider.getAttributes(LongOpenHashSet.createFrom(rowId))[rowId]

    /**
     * Queries a one-row batch and takes that row's assignment map; a missing row or missing
     * assignment yields an empty map rather than null, so the helpers below always get a map.
     */
    fun getAssignments(rowId: Long): Map<ItemIdentity, Int> =
        assignmentProvider.getAssignmentsMap(LongArray.create(rowId))[rowId]?.assignment ?: emptyMap()

    /**
     * Picks the work calendar for the row's assigned resources and combines it with the zone,
     * precision manager and timeline index provider.
     */
    fun getCalendarScheduler(rowId: Long, resourceZone: ZoneId): CalendarScheduler {
        val workCalendar: WorkCalendar = resourceSettingsProvider.getCalendar(getAssignments(rowId))
        return CalendarScheduler.createZonedCalendarScheduler(
            resourceZone,
            precisionManager,
            workCalendar,
            timelineIndexProvider,
            true
        )
    }

    /**
     * Builds on a timeline index over the assigned resources limited by a per-row maximum
     * capacity; null attributes pass null as the row's own capacity to the resolver.
     */
    fun getResourceScheduler(rowId: Long, attributes: GanttAttributes?, resourceZone: ZoneId): CalendarScheduler {
        val maxCapacity = maxCapacityResolver.resolveMaxCapacity(rowId, attributes?.maxCapacity)
        val index = timelineIndexProvider.getForResources(getAssignments(rowId).keys, maxCapacity)
        return IndexedWorkCalendarScheduler(index, precisionManager, resourceZone, true)
    }

    /**
     * Uses a full-day index for the assigned resources, with no calendar or capacity limits.
     */
    fun getUniformH24Scheduler(rowId: Long, attributes: GanttAttributes?, resourceZone: ZoneId): CalendarScheduler {
        val index = timelineIndexProvider.fullDayForResources(getAssignments(rowId).keys)
        return IndexedWorkCalendarScheduler(index, precisionManager, resourceZone, true)
    }

    /**
     * Derives the zone from the same assignments, so an unassigned row queries the settings with
     * an empty map.
     */
    fun getResourceZone(rowId: Long): ZoneId =
        resourceSettingsProvider.getZone(getAssignments(rowId))
}
