package com.almworks.structure.gantt.calendar

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicApi

/**
 * Returns working calendar for Gantt resource - usually, person.
 */
@PublicApi
interface ResourceCalendarProvider {
  fun getCalendar(resourceItemId: ItemIdentity): WorkCalendar
  fun getDefaultCalendar(): WorkCalendar
  fun getFallbackCalendar(): WorkCalendar

  /**
   * Returns calendar for resources with assignments.
   * The first resource is always source of custom calendar
   */
  fun getCalendar(assignments: Map<ItemIdentity, Int>): WorkCalendar {
    // With no assignments there is no resource, so the default calendar is used.
    if (assignments.isEmpty()) return getDefaultCalendar()
    // The iteration order of the map decides which resource is used; the other keys and all the
    // Int values are ignored.
    val entry = assignments.keys.iterator().next()
    return getCalendar(entry)
  }
}
