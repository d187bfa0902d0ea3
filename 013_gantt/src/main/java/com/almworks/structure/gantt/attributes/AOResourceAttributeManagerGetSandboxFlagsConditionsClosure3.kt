/*
 * Reports whether a sandbox row overrides the main gantt's work calendar: true when the row stores
 * a calendar id or has its clear-calendar flag set.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO

internal class AOResourceAttributeManagerGetSandboxFlagsConditionsClosure3(
        private val resourceAttributes: ResourceAttributesAO,
        private val flags: AttributeFlags<ResourceAttributeFlag>) : () -> Boolean {
    override fun invoke(): Boolean {
        return this.resourceAttributes.calendarId != null
                || this.flags.contains(ResourceAttributeFlag.CLEAR_CALENDAR_ID)
    }
}
