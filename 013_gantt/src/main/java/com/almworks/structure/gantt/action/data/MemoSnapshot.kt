package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.memo.Memo
import com.atlassian.jira.user.ApplicationUser
import java.time.LocalDate

/**
 * Holds the memo's field values apart from the source, so setValue can compare against the state
 * from before the update.
 */
class MemoSnapshot(override val assignee: ApplicationUser?,
                   override val dueDate: LocalDate?,
                   override val originalEstimate: Long?,
                   override val remainingEstimate: Long?,
                   override val timeSpent: Long?,
                   override val summary: String?,
                   override val description: String?) : Memo {
    /**
     * Copies each Memo property once, when the snapshot is built.
     */
    constructor(m: Memo) : this(m.assignee, m.dueDate, m.originalEstimate, m.remainingEstimate, m.timeSpent, m.summary, m.description)
}
