/*
 * Public per-item lookup of a resource's name, time zone, work calendar, availability and sandbox
 * flags, every result declared nullable.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.attributes.emptyAttributeFlags
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.atlassian.annotations.PublicApi
import java.time.ZoneId

@PublicApi
interface ResourceSettingsProvider {
  fun getName(id: ItemIdentity): String?
  fun getZone(id: ItemIdentity): ZoneId?
  fun getCalendar(id: ItemIdentity): WorkCalendar?
  fun getAvailability(id: ItemIdentity): ResourceAvailability?
  fun getSandboxFlags(id: ItemIdentity): AttributeFlags<ResourceSandboxFlag>? = emptyAttributeFlags()
}
