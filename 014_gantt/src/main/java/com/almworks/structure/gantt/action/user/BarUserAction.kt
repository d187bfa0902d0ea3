/*
 * Sealed base for user actions aimed at one bar, identified by rowId.
 */
package com.almworks.structure.gantt.action.user

sealed interface BarUserAction : UserAction {
    val rowId: Long
}
