package com.almworks.structure.gantt.services

import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.jira.structure.api.pull.VersionedDataUpdate
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.FixVersion
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.HiddenBar
import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.links.BarDependencyId
import com.almworks.structure.gantt.util.Either

/**
 * A gantt chart as its source hands it out at a version: the whole chart ([FullUpdate]), the
 * changes since an earlier version ([IncrementalUpdate]) or nothing new ([EmptyUpdate]). Each one
 * carries the chart's range, scheduling settings by slice, configuration and calendars.
 */
sealed class VersionedGanttChartUpdate(
    version: DataVersion,
    val range: TimestampRange,
    val schedulingSettings: Map<Int, SchedulingSettings>,
    val config: GanttConfigDto,
    val calendar: WorkCalendar,
    val resourceCalendar: WorkCalendar,
) : VersionedDataUpdate(version) {

    /**
     * The whole chart: bars by row id, dependencies, resource settings, sprints by board id and
     * fix versions.
     */
    class FullUpdate(
        version: DataVersion,
        val bars: LongObjMap<VersionedGanttBar>,
        val dependencies: Set<BarDependency>,
        range: TimestampRange,
        schedulingSettings: Map<Int, SchedulingSettings>,
        val resourceSettings: Map<ItemIdentity, ResourceSettings>,
        config: GanttConfigDto,
        calendar: WorkCalendar,
        resourceCalendar: WorkCalendar,
        val sprints: LongObjMap<List<Sprint>>,
        val versions: Set<FixVersion>,
    ) : VersionedGanttChartUpdate(version, range, schedulingSettings, config, calendar, resourceCalendar) {
        /**
         * A full update stands alone: the client replaces what it held instead of applying
         * changes.
         */
        override fun isTotalUpdate(): Boolean = true
    }

    /**
     * What changed from [fromVersion] to the update's version, as ids: rows, dependencies,
     * resources, boards, fix versions and baselines. The chart source keeps one a version step
     * and folds them into an [IncrementalUpdate].
     */
    open class GanttChartDiff(
        val fromVersion: DataVersion,
        version: DataVersion,
        val addedRows: LongSet,
        val removedRows: LongSet,
        val addedDependencyIds: Set<BarDependencyId>,
        val changedDependencyIds: Set<BarDependencyId>,
        val removedDependencyIds: Set<BarDependencyId>,
        range: TimestampRange,
        schedulingSettings: Map<Int, SchedulingSettings>,
        config: GanttConfigDto,
        calendar: WorkCalendar,
        resourceCalendar: WorkCalendar,
        val addedResourceIds: Set<ItemIdentity>,
        val changedResourceIds: Set<ItemIdentity>,
        val removedResourceIds: Set<ItemIdentity>,
        val addedBoards: LongSet,
        val changedBoards: LongSet,
        val removedBoards: LongSet,
        val addedVersions: Set<FixVersion>,
        val removedVersions: Set<FixVersion>,
        val changedVersions: Set<FixVersion>,
        val changedBaselines: Set<Long>,
    ) : VersionedGanttChartUpdate(version, range, schedulingSettings, config, calendar, resourceCalendar)

    /**
     * A diff with the values a client needs to apply it: the changed bars, the added and changed
     * dependencies by id, resource settings of the added and changed resources, the changed
     * boards' sprints.
     */
    open class IncrementalUpdate(
        fromVersion: DataVersion,
        version: DataVersion,
        val changedBars: Set<Either<HiddenBar, GanttBar>>,
        addedRows: LongSet,
        removedRows: LongSet,
        addedDependencyIds: Set<BarDependencyId>,
        changedDependencyIds: Set<BarDependencyId>,
        removedDependencyIds: Set<BarDependencyId>,
        range: TimestampRange,
        schedulingSettings: Map<Int, SchedulingSettings>,
        config: GanttConfigDto,
        calendar: WorkCalendar,
        resourceCalendar: WorkCalendar,
        addedResourceIds: Set<ItemIdentity>,
        changedResourceIds: Set<ItemIdentity>,
        removedResourceIds: Set<ItemIdentity>,
        val changedResourceSettings: Map<ItemIdentity, ResourceSettings>,
        addedBoards: LongSet,
        changedBoards: LongSet,
        removedBoards: LongSet,
        addedVersions: Set<FixVersion>,
        removedVersions: Set<FixVersion>,
        changedVersions: Set<FixVersion>,
        val changedSprints: LongObjMap<List<Sprint>>,
        val changedDependencies: Map<BarDependencyId, BarDependency>,
        changedBaselines: Set<Long>,
    ) : GanttChartDiff(
        fromVersion, version, addedRows, removedRows, addedDependencyIds, changedDependencyIds, removedDependencyIds,
        range, schedulingSettings, config, calendar, resourceCalendar, addedResourceIds, changedResourceIds,
        removedResourceIds, addedBoards, changedBoards, removedBoards, addedVersions, removedVersions, changedVersions,
        changedBaselines
    )

    /**
     * Nothing changed from [fromVersion] to the update's version: an incremental update with no
     * changes.
     */
    class EmptyUpdate(
        fromVersion: DataVersion,
        version: DataVersion,
        range: TimestampRange,
        schedulingSettings: Map<Int, SchedulingSettings>,
        config: GanttConfigDto,
        calendar: WorkCalendar,
        resourceCalendar: WorkCalendar,
    ) : IncrementalUpdate(
        fromVersion, version, emptySet(), LongSet.EMPTY, LongSet.EMPTY, emptySet(), emptySet(), emptySet(),
        range, schedulingSettings, config, calendar, resourceCalendar, emptySet(), emptySet(), emptySet(), emptyMap(),
        LongSet.EMPTY, LongSet.EMPTY, LongSet.EMPTY, emptySet(), emptySet(), emptySet(), noSprints(), emptyMap(),
        emptySet()
    ) {
        // Only this class overrides the check, so emptiness is not worked out from the sets.
        override fun isEmptyUpdate(): Boolean = true
    }

    private companion object {
        @Suppress("UNCHECKED_CAST")
        fun noSprints(): LongObjMap<List<Sprint>> = LongObjMap.EMPTY as LongObjMap<List<Sprint>>
    }
}
