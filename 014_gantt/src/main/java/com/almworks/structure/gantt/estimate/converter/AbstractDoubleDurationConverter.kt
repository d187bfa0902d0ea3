/*
 * Turns a Duration into a numeric field value by having each subclass compute a raw double in
 * toPureFieldValue, then rounding it through the DoubleConverter. Both the stored number and its
 * string form therefore come from the same formatting.
 */
package com.almworks.structure.gantt.estimate.converter

import com.almworks.structure.gantt.config.DoubleConverter
import java.time.Duration
import org.jetbrains.annotations.Contract

abstract class AbstractDoubleDurationConverter(private val doubleConverter: DoubleConverter) : CustomFieldDurationConverter<Number> {

    @Contract("!null -> !null; null -> null")
    abstract fun toPureFieldValue(duration: Duration?): Double?

    override fun toFieldValue(duration: Duration?): Double? {
        return roundValue(toPureFieldValue(duration))
    }

    /**
     * A null duration yields an empty string through orEmpty, not the text "null".
     */
    override fun toFieldValueAsString(duration: Duration?): String =
        toFieldValue(duration)?.let { doubleConverter.getString(it)!! }.orEmpty()

    @Contract("!null -> !null; null -> null")
    private fun roundValue(value: Double?): Double? {
        // Rounds by formatting with getString and parsing the text back with getDouble, so the
        // value keeps only the precision the string form carries.
        return value?.let { doubleConverter.getDouble(doubleConverter.getString(value)!!) }
    }
}
