@file:JvmName("SliceQueryTypeKt")

package com.almworks.structure.gantt.rest.data.config

/**
 * Maps a typeId to its enum; null or an unknown id throws IllegalArgumentException rather than
 * falling back to ALL.
 */
fun parseQueryType(value: Int?): SliceQueryType {
  return when (value) {
    SliceQueryType.ALL.typeId -> SliceQueryType.ALL
    SliceQueryType.JQL.typeId -> SliceQueryType.JQL
    SliceQueryType.ISSUE_TYPES.typeId -> SliceQueryType.ISSUE_TYPES
    SliceQueryType.STRUCTURE_TYPE.typeId -> SliceQueryType.STRUCTURE_TYPE
    else -> throw IllegalArgumentException("Unknown slice query type: $value")
  }
}

/**
 * Maps a stored structure type id to its enum; null or an unknown id gives no type.
 */
fun Int?.parseStructureType(): SliceQueryStructureType? = SliceQueryStructureType.values().firstOrNull { it.typeId == this }
