package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider
import com.almworks.structure.gantt.config.ZoneProvider
import com.atlassian.annotations.PublicSpi

/**
 * Provides resource settings; either from provided [ResourceSettingsProvider] or with default fallbacks from Gantt global settings.
 *
 * @see ResourceSettingsProvider
 */
@PublicSpi
interface DefaultsAwareResourceSettingsProvider : ResourceCalendarProvider, ZoneProvider, ResourceAvailabilityProvider, ResourceSandboxFlagsProvider {
	/**
	 * Never null; the implementation returns an empty string when no name is known.
	 */
	fun getName(resourceItemId: ItemIdentity): String
}
