/*
 * Maps gantt bar types to integer codes for REST JSON. Jackson writes the code through the getter
 * and reads it back through of(String). Conversion to and from the internal BarType is one-to-one
 * in both directions.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.BarType
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonValue

enum class RestBarType(
    @get:JsonValue
    val code: Int
) {
    TASK(0),
    GROUP(1),
    MILESTONE(2),
    NONE(3);

    fun toBarType() = when (this) {
        TASK -> BarType.TASK
        GROUP -> BarType.GROUP
        MILESTONE -> BarType.MILESTONE
        NONE -> BarType.NONE
    }

    companion object {
        @JsonCreator
        @JvmStatic
        fun of(value: String?) = when (value?.toIntOrNull()) {
            TASK.code -> TASK
            GROUP.code -> GROUP
            MILESTONE.code -> MILESTONE
            NONE.code -> NONE
            else -> throw IllegalArgumentException("Unknown bar type code: $value")
        }

        fun of(barType: BarType) = when (barType) {
            BarType.TASK -> TASK
            BarType.GROUP -> GROUP
            BarType.MILESTONE -> MILESTONE
            BarType.NONE -> NONE
        }
    }
}
