/*
 * Applies an assignee change to a memo update and builds the change that undoes it. setValue looks
 * up the change's resourceId as a user key through UserManager. createRollbackChange stores the
 * previous assignee's key, or null when the memo had no assignee.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.memo.Memo
import com.almworks.jira.structure.api.memo.MemoManager
import com.almworks.jira.structure.api.memo.MemoUpdateBuilder
import com.almworks.jira.structure.api.row.RowManager
import com.atlassian.jira.user.util.UserManager

class MemoAssigneeChangeHandler(memoManager: MemoManager, rowManager: RowManager, val userManager: UserManager) : AbstractMemoChangeHandler<MemoAssigneeChange>(memoManager, rowManager) {
    override fun setValue(builder: MemoUpdateBuilder, prev: MemoSnapshot, change: MemoAssigneeChange) {
        builder.setAssignee(userManager.getUserByKey(change.resourceId))
    }

    override fun createRollbackChange(rowId: Long, prev: Memo) = MemoAssigneeChange(rowId = rowId, resourceId = prev.assignee?.key)

    override val changeType = MemoAssigneeChange::class
}
