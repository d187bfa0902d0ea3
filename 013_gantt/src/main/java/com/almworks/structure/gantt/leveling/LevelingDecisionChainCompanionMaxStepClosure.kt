/*
 * Returns whether a is strictly greater than b, so equal values give false.
 */
package com.almworks.structure.gantt.leveling

internal object LevelingDecisionChainCompanionMaxStepClosure : (Long, Long) -> Boolean {

    override fun invoke(a: Long, b: Long): Boolean {
        return a > b
    }
}
