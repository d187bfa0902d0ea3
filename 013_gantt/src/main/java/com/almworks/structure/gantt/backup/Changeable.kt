/*
 * Holds a value and records whether update has ever replaced it.
 */
package com.almworks.structure.gantt.backup

data class Changeable<T>(var current: T, var hasChanges: Boolean = false) {

    fun update(value: T) {
        // The comparison is by reference, so an equal but distinct object still counts as a
        // change.
        if (current !== value) {
            hasChanges = true
            current = value
        }
    }

    companion object {
        fun <T> of(initial: T) = Changeable(initial)
    }
}
