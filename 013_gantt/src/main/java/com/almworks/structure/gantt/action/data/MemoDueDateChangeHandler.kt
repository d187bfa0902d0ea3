/*
 * Applies a due-date change to a memo update and builds its rollback. It converts between epoch
 * milliseconds and local dates in the configured system zone.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.memo.Memo
import com.almworks.jira.structure.api.memo.MemoManager
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.gantt.config.ZoneProvider
import java.time.Instant

class MemoDueDateChangeHandler(memoManager: MemoManager, rowManager: RowManager, private val zoneProvider: ZoneProvider) : AbstractMemoChangeHandler<MemoDueDateChange>(memoManager, rowManager) {
    override fun setValue(builder: MemoUpdateBuilder, prev: MemoSnapshot, change: MemoDueDateChange) {
        val dueDate = change.dueDate?.let {
            // Any instant within one local day in the system zone maps to that day; a null dueDate
            // stays null.
            Instant.ofEpochMilli(it).atZone(zoneProvider.systemZone).toLocalDate()
        }
        builder.setDueDate(dueDate)
    }

    /**
     * Rollback uses midnight of the previous date in the same zone, so passing it back through
     * setValue gives that same date.
     */
    override fun createRollbackChange(rowId: Long, prev: Memo) =
            MemoDueDateChange(rowId, prev.dueDate?.atStartOfDay(zoneProvider.systemZone)?.toInstant()?.toEpochMilli())

    override val changeType = MemoDueDateChange::class
}
