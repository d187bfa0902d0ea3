/*
 * Reports whether a sandbox row overrides availability: true when the parsed availability has at
 * least one entry or the clear flag is set; null availability counts as none.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.resources.ResourceAvailability

internal class AOResourceAttributeManagerGetSandboxFlagsConditionsClosure4(
        private val availability: ResourceAvailability?,
        private val flags: AttributeFlags<ResourceAttributeFlag>) : () -> Boolean {
    override fun invoke(): Boolean {
        return availability?.entries?.isNotEmpty() == true
                || this.flags.contains(ResourceAttributeFlag.CLEAR_AVAILABILITY)
    }
}
