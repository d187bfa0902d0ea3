/*
 * Pairs a row id with a nullable resource id as a bar attribute change.
 */
package com.almworks.structure.gantt.action.data

data class MemoAssigneeChange(override val rowId: Long, val resourceId: String?) : BarAttributeChange
