/*
 * Each has-flag tells whether its estimate is being set; the estimate itself may be null.
 */
package com.almworks.structure.gantt.action.data

data class MemoOriginalAndRemainingEstimateChange(override val rowId: Long, val hasOriginalEstimate: Boolean, val originalEstimate: Long?, val hasRemainingEstimate: Boolean, val remainingEstimate: Long?) : BarAttributeChange
