/*
 * Applies original and remaining estimate changes to a memo update and builds a rollback that
 * restores both. Only estimates whose has-flag is set are written. Before writing, the change may
 * be adjusted based on the previous snapshot.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.memo.Memo
import com.almworks.jira.structure.api.memo.MemoManager
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder
import com.almworks.jira.structure.api.row.RowManager

class MemoOriginalAndRemainingEstimateChangeHandler(memoManager: MemoManager, rowManager: RowManager) : AbstractMemoChangeHandler<MemoOriginalAndRemainingEstimateChange>(memoManager, rowManager) {
    override fun setValue(builder: MemoUpdateBuilder, prev: MemoSnapshot, change: MemoOriginalAndRemainingEstimateChange) {
        val changed = changeOriginalEstimateIfNeeded(prev, change)
        if (changed.hasOriginalEstimate) {
            builder.setOriginalEstimate(changed.originalEstimate)
        }
        if (changed.hasRemainingEstimate) {
            builder.setRemainingEstimate(changed.remainingEstimate)
        }
    }

    // When no estimates exist yet and only the remaining estimate is set, also set the original estimate to 0
    private fun changeOriginalEstimateIfNeeded(prev: MemoSnapshot, change: MemoOriginalAndRemainingEstimateChange) =
            if (prev.remainingEstimate == null && prev.originalEstimate == null && !change.hasOriginalEstimate && change.hasRemainingEstimate) {
                // Example: the previous memo has no estimates and the change sets only remaining
                // to 3600, so the builder gets original 0 and remaining 3600. If the previous memo
                // had either estimate, the change is used as given.
                change.copy(hasOriginalEstimate = true, originalEstimate = 0L)
            } else change

    /**
     * Both flags are true so the rollback rewrites both estimates, restoring null ones as null.
     */
    override fun createRollbackChange(rowId: Long, prev: Memo) =
            MemoOriginalAndRemainingEstimateChange(rowId = rowId, hasOriginalEstimate = true, originalEstimate = prev.originalEstimate, hasRemainingEstimate = true, remainingEstimate = prev.remainingEstimate)

    override val changeType = MemoOriginalAndRemainingEstimateChange::class
}
