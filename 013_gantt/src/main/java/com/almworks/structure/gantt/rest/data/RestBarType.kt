/*
 * Maps bar types between the domain enum and a numeric code that Jackson writes and reads in REST
 * payloads.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.BarType
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * Jackson writes each constant as its integer code, so MILESTONE is sent as 2.
 */
enum class RestBarType(@get:JsonValue val code: Int) {
    TASK(0), GROUP(1), MILESTONE(2), NONE(3);

    fun toBarType(): BarType = when (this) {
        TASK -> BarType.TASK
        GROUP -> BarType.GROUP
        MILESTONE -> BarType.MILESTONE
        NONE -> BarType.NONE
    }

    companion object {
        @JsonCreator
        @JvmStatic
        fun of(value: String?): RestBarType {
            val intValue = value?.toIntOrNull()
            return when (intValue) {
                TASK.code -> TASK
                GROUP.code -> GROUP
                MILESTONE.code -> MILESTONE
                NONE.code -> NONE
                else -> throw IllegalArgumentException("Unknown bar type code: $value")
            }
        }

        fun of(barType: BarType): RestBarType = when (barType) {
            BarType.TASK -> TASK
            BarType.GROUP -> GROUP
            BarType.MILESTONE -> MILESTONE
            BarType.NONE -> NONE
        }
    }
}
