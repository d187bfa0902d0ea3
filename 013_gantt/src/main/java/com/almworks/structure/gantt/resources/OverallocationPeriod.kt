/*
 * Holds one resource's overallocation interval from start to finish, its units and an optional
 * availability finish.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity

data class OverallocationPeriod(
    val resource: ItemIdentity,
    val units: Double,
    val availabilityFinish: Long?,
    val start: Long,
    val finish: Long
)
