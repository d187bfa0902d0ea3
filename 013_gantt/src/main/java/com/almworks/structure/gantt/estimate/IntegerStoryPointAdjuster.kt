/*
 * Rounds story point values to whole numbers after clamping them into 1..100000.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.estimate.storypoint.StoryPointsValueRangeAdjuster
import kotlin.math.ceil
import kotlin.math.floor

class IntegerStoryPointAdjuster : StoryPointsValueRangeAdjuster {
	companion object {
		/**
		 * Clamping happens before rounding. So 0.3 becomes 1.0 in both directions, while 2.4
		 * rounds up to 3.0 and down to 2.0.
		 */
		fun Double.toRange() = this.coerceIn(1.0, 100000.0)
	}

	override fun adjustUp(value: Double) = ceil(value.toRange())

	override fun adjustDown(value: Double) = floor(value.toRange())
}
