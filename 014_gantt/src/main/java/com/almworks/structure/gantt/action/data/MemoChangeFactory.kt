/*
 * Declares suspend factories that build a bar attribute change for one row's due date, assignee,
 * or original and remaining estimates.
 */
package com.almworks.structure.gantt.action.data

interface MemoChangeFactory {
    suspend fun dueDateChange(
        rowId: Long,
        value: Long?
    ): BarAttributeChange

    suspend fun assigneeChange(
        rowId: Long,
        resourceId: String?
    ): BarAttributeChange

    /**
     * Each estimate comes with its own flag next to its nullable value.
     */
    suspend fun originalAndRemainingEstimateChange(
        rowId: Long,
        hasOriginalEstimateChange: Boolean,
        originalEstimateChange: Long?,
        hasRemainingEstimateChange: Boolean,
        remainingEstimateChange: Long?
    ): BarAttributeChange
}
