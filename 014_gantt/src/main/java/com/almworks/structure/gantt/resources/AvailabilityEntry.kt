package com.almworks.structure.gantt.resources

import com.almworks.structure.gantt.rest.data.resources.RestAvailabilityEntry
import com.atlassian.annotations.PublicApi

/**
 * An immutable argument object that specifies setting of resource availability for [ResourceAvailability].
 *
 * @see ResourceAvailability
 */
@PublicApi
data class AvailabilityEntry(
	/**
	 * The date identifier denoting start of the period. See [dateToId].
	 */
	val fromDateId: Int,
	/**
	 * The date identifier denoting end of the period. See [dateToId].
	 */
	val toDateId: Int,
	/**
	 * The percent of resource availability. Usually around 100%.
	 */
	val percents: Int
) {

	companion object {
		fun fromRest(entry: RestAvailabilityEntry): AvailabilityEntry {
			// Copies the three fields as they are, with no range or ordering check on the dates or
			// percent.
			return AvailabilityEntry(entry.fromDateId, entry.toDateId, entry.percents)
		}
	}
}
