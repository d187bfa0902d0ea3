/*
 * Carries a row's new due date as epoch milliseconds; null is allowed.
 */
package com.almworks.structure.gantt.action.data

data class MemoDueDateChange(override val rowId: Long, val dueDate: Long?) : BarAttributeChange
