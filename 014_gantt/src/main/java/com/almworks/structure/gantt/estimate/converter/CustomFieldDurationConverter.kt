/*
 * Public contract for converting a custom field value of type T to a Duration and back, also
 * acting as a DurationAdjuster. The convenience overloads all delegate to the two-argument
 * fromFieldValue.
 */
package com.almworks.structure.gantt.estimate.converter

import com.almworks.structure.gantt.estimate.DurationAdjuster
import com.atlassian.annotations.PublicApi
import java.time.Duration
import org.jetbrains.annotations.Contract

@PublicApi
interface CustomFieldDurationConverter<T> : DurationAdjuster {

    /**
     * The !! relies on the contract that a non-null default gives a non-null result.
     */
    fun fromFieldValue(value: T): Duration = fromFieldValue(value, Duration.ZERO)!!

    @Contract("_,!null->!null")
    fun fromFieldValue(value: T?, defaultValue: Duration?): Duration?

    fun fromFieldValueUnsafe(value: T): Duration? = fromFieldValue(value, null)

    @Contract("!null -> !null; null -> null")
    fun toFieldValue(duration: Duration?): T?

    fun toFieldValueAsString(duration: Duration?): String

    /**
     * Returns null unless an implementation overrides it.
     */
    fun getStoryPoints(value: T?): Double? = null
}
