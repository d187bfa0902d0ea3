/*
 * Folds each new add or remove into an item's previous state, so one of four values records the
 * net history of the item.
 */
package com.almworks.structure.gantt.services

enum class DiffTrackerState {
    ADDED,

    REMOVED,

    ADDED_THEN_REMOVED,

    REMOVED_THEN_ADDED;

    companion object {
        @JvmStatic
        fun add(state: DiffTrackerState?): DiffTrackerState {
            return when (state) {
                null, ADDED, ADDED_THEN_REMOVED -> ADDED
                REMOVED, REMOVED_THEN_ADDED -> REMOVED_THEN_ADDED
            }
        }

        @JvmStatic
        fun remove(state: DiffTrackerState?): DiffTrackerState {
            return when (state) {
                null, REMOVED, REMOVED_THEN_ADDED -> REMOVED
                ADDED, ADDED_THEN_REMOVED -> ADDED_THEN_REMOVED
            }
        }
    }
}
