/*
 * Applies a bar attribute change to the memo behind a row and returns the change that undoes it.
 * handle resolves the row's item and snapshots the current memo. The subclass then writes the new
 * value through an update builder. The rollback is built from the snapshot taken before that
 * write.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.memo.Memo
import com.almworks.jira.structure.api.memo.MemoManager
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.services.Result

abstract class AbstractMemoChangeHandler<T: BarAttributeChange>(
        private val memoManager: MemoManager,
        private val rowManager: RowManager)
    : AbstractChangeHandler<T>() {
    /**
     * Receives the memo snapshot taken before any write, so implementations can compare against or
     * keep the old values.
     */
    abstract fun setValue(builder: MemoUpdateBuilder, prev: MemoSnapshot, change: T)
    abstract fun createRollbackChange(rowId: Long, prev: Memo): T

    override suspend fun handle(change: T, context: AttributeChangeContext<AppliedEffectBatch>): Result<T> {
        val itemId = rowManager.getRow(change.rowId).itemId
        // A missing memo fails the change before any update builder is requested, so nothing is
        // written.
        val prev = memoManager.getMemo(itemId.longId)?.let { MemoSnapshot(it) }
                ?: return Result.fail("Memo with id $itemId is not found")
        try {
            val builder = memoManager.getUpdateBuilder(itemId.longId)
            setValue(builder, prev, change)
            builder.update()
        } catch (e: StructureException) {
            return Result.fail(e.message)
        }
        // The rollback uses prev, captured before the update, so applying it restores the earlier
        // memo values.
        return Result.success(createRollbackChange(change.rowId, prev))
    }
}
