/*
 * Matches the exact strings "apply" and "clear" to constants; of throws IllegalArgumentException
 * for any other string, with case counted.
 */
package com.almworks.structure.gantt.rest

enum class ResourceLevelingAction(val action: String) {
  APPLY("apply"),
  CLEAR("clear");

  companion object {
    fun of(action: String) = values().find { it.action == action }
      ?: throw IllegalArgumentException("No enum constant com.almworks.structure.gantt.rest.ResourceLevelingAction.$action")
  }
}
