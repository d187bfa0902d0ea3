/*
 * Reports whether a sandbox row overrides the main gantt's default capacity: true when the row
 * stores a capacity or has its clear-capacity flag set.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO

internal class AOResourceAttributeManagerGetSandboxFlagsConditionsClosure2(
        private val resourceAttributes: ResourceAttributesAO,
        private val flags: AttributeFlags<ResourceAttributeFlag>) : () -> Boolean {
    override fun invoke(): Boolean {
        return this.resourceAttributes.defaultCapacity != null
                || this.flags.contains(ResourceAttributeFlag.CLEAR_DEFAULT_CAPACITY)
    }
}
