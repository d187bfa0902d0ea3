/*
 * Converts a merged range entry into a weighed timestamp range with the same bounds, whose weight
 * OverallocationFinder.calculateWeight derives from the range start and the entry's float and
 * availability index pairs.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange

/**
 * An object suffices because the conversion captures no state.
 */
internal object OverallocationFinderGetOverallocationInfoClosure2 : (Map.Entry<TimestampRange, Collection<org.apache.commons.lang3.tuple.Pair<Float, AvailabilityIndex>>>) -> WeighedTimestampRange {
    override fun invoke(mergedRange: Map.Entry<TimestampRange, Collection<org.apache.commons.lang3.tuple.Pair<Float, AvailabilityIndex>>>): WeighedTimestampRange =
        WeighedTimestampRange(
            mergedRange.key.start,
            mergedRange.key.finish,
            OverallocationFinder.calculateWeight(mergedRange.key.start, mergedRange.value)
        )
}
