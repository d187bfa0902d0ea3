/*
 * Orders items by the selector's result using compareValues, where null sorts first.
 */
package com.almworks.structure.gantt.leveling

class LevelingDecisionChainCompanionMaxStepInlinedCompareByClosure<T>(private val selector: (T) -> Comparable<*>?) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(selector(a), selector(b))
    }
}
