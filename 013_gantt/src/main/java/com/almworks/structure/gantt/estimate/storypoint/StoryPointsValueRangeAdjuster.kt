package com.almworks.structure.gantt.estimate.storypoint

/**
 * Brings a story-point value to one that the chart's settings allow, rounding up (for estimates) or down (for
 * trimmed estimates suggested by a conflict).
 */
interface StoryPointsValueRangeAdjuster {
    /**
     * [StoryPointValueRangeFactory.fromConfig] picks the implementation from the configured
     * ranges.
     */
    fun adjustUp(value: Double): Double

    fun adjustDown(value: Double): Double
}
