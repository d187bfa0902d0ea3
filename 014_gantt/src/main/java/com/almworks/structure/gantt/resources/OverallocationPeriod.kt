/*
 * Carries a resource, its units and a start-to-finish period.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity

data class OverallocationPeriod(
	val resource: ItemIdentity,
	val units: Double,
	val start: Long,
	val finish: Long)
