/*
 * Reports how a scheduling change ended: either a Success with a list of bar attribute changes, or
 * a Fail with an error message string.
 */
package com.almworks.structure.gantt.action

import com.almworks.structure.gantt.action.data.BarAttributeChange

sealed interface SchedulingChangeResult {
    companion object {
        fun success(changes: List<BarAttributeChange> = emptyList()) = Success(changes)
        /**
         * Wraps the single change in a one-element list.
         */
        fun success(change: BarAttributeChange) = success(listOf(change))
        fun fail(errorMessages: String) = Fail(errorMessages)
    }

    class Success(val changes: List<BarAttributeChange>) : SchedulingChangeResult {
        // Invokes the callback only when there is at least one change
        suspend fun <T> map(callback: suspend (List<BarAttributeChange>) -> T) =
            if (changes.isNotEmpty()) callback.invoke(changes) else null
    }
    class Fail(val errorMessages: String) : SchedulingChangeResult
}
