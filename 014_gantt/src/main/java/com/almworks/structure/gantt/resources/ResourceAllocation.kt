/*
 * Pairs a resource's weighed timeline ranges with a backlog amount; EMPTY has neither.
 */
package com.almworks.structure.gantt.resources

import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange
import kotlin.jvm.JvmField

data class ResourceAllocation(val timelineAllocation: List<WeighedTimestampRange>, val backlogAllocation: Double) {
	companion object {
		@JvmField
		val EMPTY = ResourceAllocation(emptyList(), 0.0)
	}
}
