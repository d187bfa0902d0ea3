/*
 * Answers resource setting lookups from maps filled in advance and loads nothing itself. Each
 * getter returns null when the identity is absent, so a wrapper such as
 * DefaultsAwareResourceSettingsProviderImpl can supply the defaults.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.calendar.WorkCalendar
import java.time.ZoneId

class PreloadedResourceSettingsProvider
(
	private val resourceAttributes: Map<ItemIdentity, ResourceAttributes>,
	private val calendars: Map<ItemIdentity, WorkCalendar>,
	private val names: Map<ItemIdentity, String>,
	private val timezones: Map<ItemIdentity, ZoneId>
) : ResourceSettingsProvider {
	// A timezone in the resource attributes wins; the separate timezones map is read only when
	// there are no attributes or they have no timezone.
	override fun getZone(id: ItemIdentity): ZoneId? {
		return resourceAttributes[id]?.timezone ?: timezones[id]
	}

	override fun getAvailability(id: ItemIdentity): ResourceAvailability? {
		return resourceAttributes[id]?.resourceAvailability
	}

	override fun getCalendar(id: ItemIdentity): WorkCalendar? {
		return calendars[id]
	}

	override fun getName(id: ItemIdentity): String? {
		return names[id]
	}

	override fun getSandboxFlags(id: ItemIdentity): AttributeFlags<ResourceSandboxFlag>? {
		return resourceAttributes[id]?.sandboxFlags
	}
}
