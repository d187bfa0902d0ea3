/*
 * Builds the debug message logged when RespectLink lacks an expected time, holding the start,
 * finish, milestone date and milestone flag so the text is produced only when invoke is called.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.scheduling.ConflictChangeAction
import java.time.LocalDateTime

internal class RespectLinkConflictResolutionActionHandlerHandleClosure2(
    private val startDate: LocalDateTime?,
    private val finishDate: LocalDateTime?,
    private val milestoneDate: LocalDateTime?,
    private val isMilestone: Boolean
) : () -> String {

    override fun invoke() = "${ConflictChangeAction.RESPECT_LINK} can't be applied without expected time value." +
        " start: $startDate, finish: $finishDate, milestone: $milestoneDate, isMilestone: $isMilestone"

}
