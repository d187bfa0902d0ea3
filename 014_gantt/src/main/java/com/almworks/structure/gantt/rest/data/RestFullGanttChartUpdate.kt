package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestFullGanttChartUpdate {
    /**
     * "tree" here is [{id}], version 1
     */
    val bars: List<Array<Any?>>
    /**
     * No version value
     */
    val dependencies: List<Array<Any?>>
    /**
     * "not synchronized" ranges just await this value to appear,
     * so need to make sure consecutive versions of this appear non-decreasing
     */
    val range: RestTimestampRange
    /**
     * Array of id.id
     * Map of "a1=b1,a2=b2..." String to (devourer, unclamped time estimates, improved progress calculation) Boolean triples
     *
     * Important: the id string of the map key should match the id pair from [bars] (in the same order, without whitespace).
     */
    val resourceSettings: Map<String, Array<Any?>>
    /**
     * analog of bars, version 1
     * Map of board ID to sprint list of id data.
     */
    val sprints: Map<Long, List<Array<Any?>>>
    /**
     * analog of bars, version 1
     */
    val versions: List<Array<Any?>>
}
