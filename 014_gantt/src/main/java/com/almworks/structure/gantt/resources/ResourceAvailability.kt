/*
 * Pairs a nullable default capacity with availability entries, which default to empty.
 */
package com.almworks.structure.gantt.resources

import com.atlassian.annotations.PublicApi

@PublicApi
data class ResourceAvailability(
        val defaultCapacity: Int?,
        val entries: List<AvailabilityEntry> = emptyList()
) {
  companion object {
    /**
     * Callable from Java without Companion; constAvailability(5) yields ResourceAvailability(5,
     * emptyList()).
     */
    @JvmStatic
    fun constAvailability(availability: Int) = ResourceAvailability(availability)
  }
}
