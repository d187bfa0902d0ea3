/*
 * Holds the seven Memo values read from a source memo at construction, so its getters return those
 * stored values instead of reading the source again. Change handlers receive it as prev, the state
 * before an update.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.memo.Memo
import com.atlassian.jira.user.ApplicationUser
import java.time.LocalDate

class MemoSnapshot(private val assignee: ApplicationUser?,
                   private val dueDate: LocalDate?,
                   private val originalEstimate: Long?,
                   private val remainingEstimate: Long?,
                   private val timeSpent: Long?,
                   private val summary: String?,
                   private val description: String?) : Memo {
    /**
     * Reads each getter of m once, in constructor parameter order.
     */
    constructor(m: Memo) : this(m.assignee, m.dueDate, m.originalEstimate, m.remainingEstimate, m.timeSpent, m.summary, m.description)

    override fun getAssignee() = assignee
    override fun getDueDate() = dueDate
    override fun getOriginalEstimate() = originalEstimate
    override fun getRemainingEstimate() = remainingEstimate
    override fun getTimeSpent() = timeSpent
    override fun getSummary() = summary
    override fun getDescription() = description
}
