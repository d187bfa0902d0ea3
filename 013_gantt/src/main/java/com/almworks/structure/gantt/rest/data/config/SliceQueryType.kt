/*
 * Lists the slice query kinds, which Jackson writes as their integer typeId and reads back through
 * findByTypeId.
 */
package com.almworks.structure.gantt.rest.data.config

import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonValue

enum class SliceQueryType(@get:JsonValue val typeId: Int) {
    ALL(0),
    JQL(1),
    ISSUE_TYPES(2);

    companion object {
        @JsonCreator
        @JvmStatic
        fun findByTypeId(value: String?): SliceQueryType {
            // Null or non-numeric text becomes a null integer that matches no branch and throws.
            // For example, "2" gives ISSUE_TYPES and "x" throws.
            val integer = value?.toIntOrNull()
            return when (integer) {
                ALL.typeId -> ALL
                JQL.typeId -> JQL
                ISSUE_TYPES.typeId -> ISSUE_TYPES
                else -> throw IllegalArgumentException("Unknown slice query type: $value")
            }
        }
    }
}
