/*
 * Compares two items by passing each one's selector result to the given comparator.
 */
package com.almworks.structure.gantt.leveling

class LevelingDecisionChainCompanionMinStepInlinedCompareByClosure<T, R>(private val comparator: Comparator<in R>, private val selector: (T) -> R)
    : Comparator<T> {
    override fun compare(a: T, b : T): Int {
        return comparator.compare(selector(a), selector(b))
    }
}
