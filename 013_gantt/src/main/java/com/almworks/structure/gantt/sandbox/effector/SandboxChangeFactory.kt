/*
 * Contract for turning a bar's internal attributes and sandbox flag into bar changes;
 * createChanges may return null, and requiredAttributes lists the attribute specs the factory
 * declares.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.InternalBarAttributes

interface SandboxChangeFactory {
    fun createChanges(
        attributes: InternalBarAttributes,
        sandboxFlag: BarSandboxFlag,
        ctx: SandboxChangeContext
    ): List<SandboxBarChange<*>>?

    fun requiredAttributes(): Set<AttributeSpec<*>>
}
