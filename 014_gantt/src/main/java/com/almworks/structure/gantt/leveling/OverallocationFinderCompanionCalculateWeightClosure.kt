package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.calendar.index.AvailabilityIndex
import com.almworks.structure.gantt.calendar.weighed.WeighedIndex
import java.util.function.ToDoubleFunction

/**
 * Weighs one assigned calendar at the given start time; only the first and last pieces of a merged
 * range get the edge treatment.
 */
internal class OverallocationFinderCompanionCalculateWeightClosure<T>(
  private val start: Long,
  private val isEdge: Boolean,
  private val resourceAvailability: AvailabilityIndex
) : ToDoubleFunction<WeighedIndex<AvailabilityIndex>> {
  override fun applyAsDouble(pair: WeighedIndex<AvailabilityIndex>): Double {
    val assignment = pair.weight
    val availabilityIndex = pair.index
    val capacityAtTheTime = availabilityIndex.getCapacityAt(start)

    // Capacity below 0.01 counts as zero; e.g. resource capacity 0.5 gives 100 * 1.5 = 150 instead
    // of 0.
    return if (isEdge && capacityAtTheTime < 0.01f)
    // at the edge of a merged range, a 'day-off' is turned into a big positive weight
    // based on the resource's own capacity at that time
      100 * (resourceAvailability.getCapacityAt(start) + 1.0)
    else assignment * capacityAtTheTime
  }
}
