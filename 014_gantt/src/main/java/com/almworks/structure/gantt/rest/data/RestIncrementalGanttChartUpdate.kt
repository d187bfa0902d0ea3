package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestIncrementalGanttChartUpdate {
    /**
     * version from full chart or from last increment
     */
    val fromVersion: RestChartVersion
    val changedBars: List<Array<Any?>>
    /**
     *  Added *and moved* rows
     */
    val addedRows: Collection<Long>
    /**
     * Removed *and moved* rows
     */
    val removedRows: Collection<Long>
    val addedDependencies: List<Array<Any?>>
    val changedDependencies: List<Array<Any?>>
    val removedDependencies: List<Array<Any?>>
    val range: RestTimestampRange
    /**
     * Resource settings are sent as added, changed and removed id lists rather than as a full map.
     */
    val resourceSettings: RestIncrementalResourceSettingsUpdate
    val changedSprints: Map<Long, List<Array<Any?>>>
    /**
     * List of IDs of boards that were removed from sprints settings.
     */
    val removedBoards: Collection<Long>
    val addedVersions: List<Array<Any?>>
    val removedVersions: List<Array<Any?>>
    val changedVersions: List<Array<Any?>>
}
