/*
 * Runs the captured overallocation searcher on a weighed range against one availability index; a
 * found timestamp is paired with the range finish, and a null result stays null.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange

internal class OverallocationFinderGetOverallocationInfoClosure3(
    private val overallocationSearcher: (WeighedTimestampRange, AvailabilityIndex) -> Long?,
    private val availabilityIndex: AvailabilityIndex
) :
    (WeighedTimestampRange) -> Pair<Long, Long>? {
    override fun invoke(r: WeighedTimestampRange): Pair<Long, Long>? =
        overallocationSearcher.invoke(r, availabilityIndex)?.let {
            // This is Kotlin's Pair, not the commons-lang Pair used elsewhere in the package.
            Pair(
                it,
                r.finish
            )
        }
}
