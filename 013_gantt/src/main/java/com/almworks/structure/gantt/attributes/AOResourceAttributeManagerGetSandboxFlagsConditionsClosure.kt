/*
 * Reports whether a sandbox row overrides the main gantt's time zone: true when the row stores a
 * zone id or has its clear-zone flag set.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO

internal class AOResourceAttributeManagerGetSandboxFlagsConditionsClosure(
        private val resourceAttributes: ResourceAttributesAO,
        private val flags: AttributeFlags<ResourceAttributeFlag>) : () -> Boolean {
    override fun invoke(): Boolean {
        return this.resourceAttributes.zoneId != null
                || this.flags.contains(ResourceAttributeFlag.CLEAR_ZONE_ID)
    }
}
