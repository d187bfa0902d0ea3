/*
 * Adds an adjusted end date to both sprint types, with the same rule for each.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.agile.Sprint
import java.time.LocalDate

val Sprint.adjustedEndDate: LocalDate?
  get() {
    val end = endDate ?: return null
    // A sprint that ends on its start weekday but on another date loses one day, so a
    // Monday-to-Monday sprint ends on Sunday; a null end gives null.
    return if (end.dayOfWeek == startDate?.dayOfWeek && end != startDate) end.minusDays(1) else end
  }

/** The same for the sprints that the chart's sprint scheduler gives. */
val com.almworks.structure.commons.agile.Sprint.adjustedEndDate: LocalDate?
  get() {
    val end = endDate ?: return null
    return if (end.dayOfWeek == startDate?.dayOfWeek && end != startDate) end.minusDays(1) else end
  }
