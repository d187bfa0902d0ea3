/*
 * Looks up per-resource settings in the wrapped ResourceSettingsProvider first and falls back to
 * defaults from Config when it returns null. Those defaults are read once in the constructor.
 * Availability is merged field by field: a found availability that lacks a default capacity or
 * entries takes the missing part from the default availability. The sandbox flags fallback is an
 * empty flag set.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.calendar.WorkCalendarProvider
import com.almworks.structure.gantt.config.Config
import com.atlassian.annotations.PublicApi
import java.time.ZoneId
import java.util.EnumSet
import kotlin.math.roundToInt

@PublicApi
class DefaultsAwareResourceSettingsProviderImpl(
	calendarProvider: WorkCalendarProvider,
	config: Config<*>,
	private val resourceSettingsProvider: ResourceSettingsProvider
) : DefaultsAwareResourceSettingsProvider {
	private val defaultAvailability: ResourceAvailability
	override val defaultZone: ZoneId
	private val defaultCalendar: WorkCalendar
	private val fallbackCalendar: WorkCalendar

	init {
		// Config capacity is a fraction that is scaled to whole percents, so 1.25 becomes 125 and
		// 1.0 becomes 100.
		defaultAvailability = ResourceAvailability.constAvailability(
			(config.base.getResourceCapacity() * 100).roundToInt()
		)
		defaultZone = config.base.getResourceTimeZone()
		// All defaults are fixed when the object is built, so later config changes reach only new
		// instances.
		defaultCalendar = calendarProvider.getCalendarOrFallback(config.base.getResourceCalendarId())
		fallbackCalendar = calendarProvider.getCalendarOrFallback(0L)
	}

	override fun getDefaultAvailability() = defaultAvailability

	override fun getDefaultCalendar() = defaultCalendar

	override fun getFallbackCalendar() = fallbackCalendar

	override fun getName(resourceItemId: ItemIdentity): String {
		// A resource with no name yields an empty string, never null.
		return resourceSettingsProvider.getName(resourceItemId) ?: ""
	}

	override fun getCalendar(resourceItemId: ItemIdentity): WorkCalendar {
		return resourceSettingsProvider.getCalendar(resourceItemId) ?: defaultCalendar
	}

	override fun getZone(identity: ItemIdentity): ZoneId {
		return resourceSettingsProvider.getZone(identity) ?: defaultZone
	}

	override fun getAvailability(resourceItemId: ItemIdentity): ResourceAvailability {
		// The merge runs only when the provider returns an availability; a null result gives the
		// shared default instance unchanged.
		return resourceSettingsProvider.getAvailability(resourceItemId)?.wrapWithDefault() ?: defaultAvailability
	}

	override fun getResourceSandboxFlags(identity: ItemIdentity): AttributeFlags<ResourceSandboxFlag> {
		val sandboxFlags= resourceSettingsProvider.getSandboxFlags(identity)
		if (sandboxFlags != null) {
			return sandboxFlags
		}
		// Empty flag set: decoded from a zero bit vector
		val noneIsSelected = EnumSet.noneOf(ResourceSandboxFlag::class.java)
		ResourceSandboxFlag::class.java.enumConstants
			.filter { item: ResourceSandboxFlag -> item.rank < 64 && 0L and (1L shl item.rank) > 0 }
			.forEach { item: ResourceSandboxFlag -> noneIsSelected.add(item)}
		return AttributeFlags<ResourceSandboxFlag>(noneIsSelected)
	}

	/**
	 * For example, (null capacity, own entries) becomes (default capacity, own entries), and (80,
	 * no entries) becomes (80, default entries).
	 */
	private fun ResourceAvailability.wrapWithDefault(): ResourceAvailability {
		val defaultCapacity = defaultCapacity ?: defaultAvailability.defaultCapacity
		val entries = if (entries.isNotEmpty()) entries else defaultAvailability.entries
		return ResourceAvailability(defaultCapacity, entries)
	}
}
