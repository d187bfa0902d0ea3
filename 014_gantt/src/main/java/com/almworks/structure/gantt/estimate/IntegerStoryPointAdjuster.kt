/*
 * Rounds story points to whole numbers within 1 to 100000, clamping before rounding: adjustUp(0.2)
 * gives 1.0, adjustDown(7.9) gives 7.0, adjustUp(250000.0) gives 100000.0.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.estimate.storypoint.StoryPointsValueRangeAdjuster
import kotlin.math.ceil
import kotlin.math.floor

class IntegerStoryPointAdjuster: StoryPointsValueRangeAdjuster {

    companion object {
        private const val MIN_SP = 1.0
        private const val MAX_SP = 100000.0

        fun toRange(value: Double) = value.coerceIn(MIN_SP, MAX_SP)
    }

    override fun adjustUp(value: Double) = ceil(toRange(value))

    override fun adjustDown(value: Double) = floor(toRange(value))
}
