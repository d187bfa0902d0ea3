package com.almworks.structure.gantt.estimate.storypoint

import com.almworks.structure.gantt.estimate.IntegerStoryPointAdjuster

/**
 * Makes the story-point adjuster of the estimation settings' value ranges (`storyPointsValueRanges`): the allowed
 * story-point values, as numbers; with none given, whole numbers within the integer range of
 * [IntegerStoryPointAdjuster].
 */
class StoryPointValueRangeFactory {
    fun fromConfig(ranges: List<String>): StoryPointsValueRangeAdjuster {
        // Entries that do not parse, and those at or below zero, are dropped; the rest are
        // deduplicated and sorted. For example, [" 5", "x", "2", "5", "-1"] gives [2.0, 5.0].
        val values = ranges.mapNotNull { it.trim().toDoubleOrNull() }.filter { it > 0 }.distinct().sorted()
        return if (values.isEmpty()) IntegerStoryPointAdjuster() else AllowedValuesAdjuster(values)
    }

    private class AllowedValuesAdjuster(private val values: List<Double>) : StoryPointsValueRangeAdjuster {
        /**
         * A value above the largest allowed one falls back to it. For example, 8 with [2, 5] gives
         * 5.
         */
        override fun adjustUp(value: Double) = values.firstOrNull { it >= value } ?: values.last()

        /**
         * A value below the smallest allowed one goes up to it. For example, 1 with [2, 5] gives
         * 2.
         */
        override fun adjustDown(value: Double) = values.lastOrNull { it <= value } ?: values.first()
    }
}
