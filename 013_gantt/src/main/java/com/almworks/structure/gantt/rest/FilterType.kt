/*
 * Maps stored integer filter ids to filter kinds and their module keys.
 */
package com.almworks.structure.gantt.rest

import java.util.Locale

enum class FilterType(private val type: Int, val module: String?) {
  NONE(0, null),
  TEXT(1, "com.almworks.jira.structure:filter-text"),
  JQL(2, "com.almworks.jira.structure:filter-jql"),
  SJQL(3, "com.almworks.jira.structure:filter-sjql");

  fun key(): String = name.lowercase(Locale.ENGLISH)

  companion object {
    // Equals 3, the largest id.
    @JvmField
    val MAX_FILTER_TYPE: Int = SJQL.type

    // Null or unknown ids give NONE; for example, 7 gives NONE.
    @JvmStatic
    fun valueOf(filterId: Int?): FilterType =
      values().firstOrNull { it.type == filterId } ?: NONE
  }
}
