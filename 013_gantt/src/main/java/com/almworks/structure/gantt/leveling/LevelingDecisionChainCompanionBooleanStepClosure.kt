/*
 * Returns true only when the first flag is set and the second is not.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionBooleanStepClosure : (Boolean, Boolean) -> Boolean {
    override fun invoke(a: Boolean, b: Boolean) = a && !b
}
