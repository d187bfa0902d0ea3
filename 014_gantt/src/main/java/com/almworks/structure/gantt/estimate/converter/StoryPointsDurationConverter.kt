/*
 * Converts story point fields to durations at storyPointCoefficient seconds per point. In both
 * directions, positive point counts pass through valueRange.adjustUp and non-positive counts are
 * left as they are. fromFieldValueUnsafe skips that adjustment entirely.
 */
package com.almworks.structure.gantt.estimate.converter

import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.estimate.storypoint.StoryPointsValueRangeAdjuster
import java.time.Duration
import kotlin.math.roundToLong

class StoryPointsDurationConverter(doubleConverter: DoubleConverter,
                                   private val valueRange: StoryPointsValueRangeAdjuster,
                                   private val storyPointCoefficient: Double) :
        AbstractDoubleDurationConverter(doubleConverter) {

    init {
        // toPureFieldValue divides by this coefficient, so it must be positive.
        require(storyPointCoefficient > 0) { "Story point conversion coefficient should be greater that 0" }
    }

    override fun fromFieldValue(value: Number?, defaultValue: Duration?): Duration? {
        if (value == null) return defaultValue
        val points = adjust(value.toDouble())

        // E.g. coefficient 28800 with 2 points, if adjustUp keeps 2, gives 57600 s.
        return Duration.ofSeconds((points * storyPointCoefficient).roundToLong())
    }

    /**
     * Unlike fromFieldValue, applies no range adjustment and never returns null.
     */
    override fun fromFieldValueUnsafe(value: Number): Duration {
        return Duration.ofSeconds((value.toDouble() * storyPointCoefficient).roundToLong())
    }

    override fun toPureFieldValue(duration: Duration?): Double? {
        if (duration == null) return null

        // Uses whole seconds only; e.g. 43200 s with coefficient 28800 gives 1.5 points before
        // adjustment.
        val points = duration.seconds / storyPointCoefficient
        return adjust(points)
    }

    /**
     * A null value counts as 0.0 points.
     */
    override fun getStoryPoints(value: Number?) = value?.toDouble() ?: 0.0

    private fun adjust(storyPoints: Double): Double =
            if (storyPoints > 0) valueRange.adjustUp(storyPoints) else storyPoints
}
