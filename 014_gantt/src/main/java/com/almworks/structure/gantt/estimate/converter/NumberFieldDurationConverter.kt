/*
 * Maps a number field to a Duration by treating each unit as millisecondsFactor milliseconds,
 * rounded to whole seconds. adjustDuration snaps a duration to what the field can hold by a round
 * trip through toFieldValue and fromFieldValue.
 */
package com.almworks.structure.gantt.estimate.converter

import com.almworks.structure.gantt.config.DoubleConverter
import java.time.Duration
import kotlin.math.roundToLong
import org.jetbrains.annotations.Contract

class NumberFieldDurationConverter(
        doubleConverter: DoubleConverter,
        private val millisecondsFactor: Double
) : AbstractDoubleDurationConverter(doubleConverter) {

    override fun fromFieldValue(value: Number?, defaultValue: Duration?): Duration? {
        if (value == null) return defaultValue
        val millis = value.toDouble() * millisecondsFactor
        // Rounds to the nearest second; e.g. factor 3600000 and value 1.5 give 5400000 ms, then
        // 5400 s.
        return Duration.ofSeconds((millis / 1000.0).roundToLong())
    }

    override fun toPureFieldValue(duration: Duration?): Double? {
        if (duration == null) return null
        // Only whole seconds are used, so sub-second nanos are dropped; e.g. 90 s with factor
        // 60000 gives 1.5.
        return duration.seconds * 1000.toDouble() / millisecondsFactor
    }

    @Contract("!null -> !null; null -> null")
    override fun adjustDuration(duration: Duration?): Duration? {
        if (duration == null) return null
        // Zero short-circuits and skips the round trip.
        if (duration.isZero) return Duration.ZERO
        return fromFieldValue(toFieldValue(duration)!!)
    }
}
