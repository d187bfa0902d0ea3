package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.InternalBarAttributes

/**
 * Data with sandbox flags to be applied to a Sandbox version.
 */
sealed class SandboxAttributeData(open val sandboxFlags: AttributeFlags<BarSandboxFlag>) {
    /**
     * Sandbox data carrying updated [InternalBarAttributes]
     */
    data class InternalAttributeData(val attributes : InternalBarAttributes, override val sandboxFlags: AttributeFlags<BarSandboxFlag>)
        : SandboxAttributeData(sandboxFlags)

    /**
     * Sandbox data carrying an optional leveling delay.
     */
    data class LevelingDelayData(val levelingDelay : Long?, override val sandboxFlags: AttributeFlags<BarSandboxFlag>) : SandboxAttributeData(sandboxFlags)
}
