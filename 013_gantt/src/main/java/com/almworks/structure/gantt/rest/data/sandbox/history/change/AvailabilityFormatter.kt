/*
 * Picks the message suffix from the change type alone; updates add no suffix.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.action.data.AOChangeType

object AvailabilityFormatter : ParameterlessFormatter {
  override fun getSuffix(change: AOChange) = when (change.type) {
    AOChangeType.DISCARD -> ".discard"
    AOChangeType.CLEAR -> ".cleared"
    else -> ""
  }
}
