/*
 * Collects attribute changes grouped by ProbabilityError and flattens them into one list ordered
 * by that enum's declaration order, keeping insertion order within each group. The add methods
 * return the same instance, so calls can be chained.
 */
package com.almworks.structure.gantt.action.data

import java.util.EnumMap

class SequenceUpdate {

    /**
     * EnumMap iterates keys in ordinal order, and a level's list is created only when its first
     * change arrives.
     */
    private val changes = EnumMap<ProbabilityError, MutableList<AttributeChange>>(ProbabilityError::class.java)

    fun addChange(action: AttributeChange, probabilityError: ProbabilityError = ProbabilityError.MODERATE) = apply {
        // compute appends to the existing list, or starts a one-element list; the lambda never
        // returns null, so no entry is removed.
        changes.compute(probabilityError) { _, list ->
            list?.also { it += action } ?: mutableListOf(action)
        }
    }

    fun addChanges(actions: List<AttributeChange>, probabilityError: ProbabilityError = ProbabilityError.MODERATE): SequenceUpdate =
            apply { actions.forEach { addChange(it, probabilityError) } }

    /**
     * Counts the levels that hold at least one change, not the changes themselves.
     */
    val size: Int
        get() = changes.size

    // Changes in the declaration order of ProbabilityError
    fun orderedDataChanges(): List<AttributeChange> {
        return ArrayList<AttributeChange>().apply {
            ProbabilityError.values().forEach {
                // Levels without changes contribute nothing.
                addAll(changes[it] ?: emptyList())
            }
        }
    }

    companion object {
        fun of(change: AttributeChange) = SequenceUpdate().addChange(change)

        fun of(change: AttributeChange, probabilityError: ProbabilityError) = SequenceUpdate().addChange(change, probabilityError)

        fun of(changes: List<AttributeChange>, probabilityError: ProbabilityError) = SequenceUpdate().addChanges(changes, probabilityError)
    }
}
