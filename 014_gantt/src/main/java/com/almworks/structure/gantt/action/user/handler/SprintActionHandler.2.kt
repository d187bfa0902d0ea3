package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.UserActionContext

suspend fun changeSprint(rowId: Long, rapidViewId: Long, sprintId: Long, update: SequenceUpdate, context: UserActionContext<*, *>) {
  // In sandbox, sprint and rapid view are both recorded as internal changes with low error;
  // otherwise only the sprint is sent externally.
  if (context.isSandbox()) {
    update.addChange(context.internalChangeFactory.sprintIdChange(rowId, sprintId), ProbabilityError.LOW)
    update.addChange(context.internalChangeFactory.rapidViewIdChange(rowId, rapidViewId), ProbabilityError.LOW)

  } else {
    update.addChange(context.externalChangeFactory.sprintChange(rowId, sprintId), ProbabilityError.HIGH)
  }
}
