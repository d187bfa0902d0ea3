package com.almworks.structure.gantt

/**
 * A span of time between two timestamps (epoch millis), compared by value.
 */
data class TimestampRange(override val start: Long, override val finish: Long) : ITimestampRange
