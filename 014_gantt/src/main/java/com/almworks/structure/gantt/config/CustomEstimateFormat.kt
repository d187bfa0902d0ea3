/*
 * Defines a closed set of estimate formats. Each one pairs a numeric code with the attribute value
 * format used to read the estimate. The seven are story points, five duration units and a duration
 * string. forValue maps a stored code back to its instance.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.ValueFormat
import com.atlassian.annotations.PublicApi

@PublicApi
class CustomEstimateFormat<T> {

    companion object {
        @JvmField
        val STORY_POINTS = CustomEstimateFormat(0L, ValueFormat.NUMBER)

        @JvmField
        val DURATION_MILLISECONDS = CustomEstimateFormat(1L, ValueFormat.NUMBER)

        @JvmField
        val DURATION_SECONDS = CustomEstimateFormat(2L, ValueFormat.NUMBER)

        @JvmField
        val DURATION_MINUTES = CustomEstimateFormat(3L, ValueFormat.NUMBER)

        @JvmField
        val DURATION_HOURS = CustomEstimateFormat(4L, ValueFormat.NUMBER)

        @JvmField
        val DURATION_DAYS = CustomEstimateFormat(5L, ValueFormat.NUMBER)

        @JvmField
        val DURATION_STRING = CustomEstimateFormat(6L, ValueFormat.HTML)

        /**
         * This must be declared after the seven fields, because companion initializers run in
         * order and an earlier list would capture nulls.
         */
        private val all = listOf(STORY_POINTS, DURATION_MILLISECONDS, DURATION_SECONDS, DURATION_MINUTES, DURATION_HOURS,
            DURATION_DAYS, DURATION_STRING)

        @JvmStatic
        fun forValue(value: Long?): CustomEstimateFormat<*>? {
            if (value == null) return null
            // A null code or an unknown code, such as 9, yields null.
            return all.firstOrNull { it.value == value }
        }
    }

    val value: Long
    val attributeValueFormat: ValueFormat<T>

    /**
     * Being private, only the companion instances can exist, so forValue's identity lookup covers
     * every format.
     */
    private constructor(value: Long, format: ValueFormat<T>) {
        this.value = value
        this.attributeValueFormat = format
    }

    /**
     * For example, DURATION_HOURS gives "4", the form newBaseConfig stores.
     */
    val stringValue: String
        get() = value.toString()
}
