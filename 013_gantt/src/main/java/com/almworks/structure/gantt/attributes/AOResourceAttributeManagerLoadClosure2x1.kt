/*
 * Adapts mergeResourceSettings to the two-argument function HashMap.merge expects; merge passes
 * the value already in the map first, so that argument holds the sandbox attributes and the second
 * holds the main ones.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.resources.ResourceAttributes

internal class AOResourceAttributeManagerLoadClosure2x1(private val manager: AOResourceAttributeManager)
    : (ResourceAttributes, ResourceAttributes) -> ResourceAttributes {

    override fun invoke(newAttributes: ResourceAttributes, oldAttributes: ResourceAttributes): ResourceAttributes {
        return this.manager.mergeResourceSettings(newAttributes, oldAttributes)
    }

}
