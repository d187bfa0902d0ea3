/*
 * Maps any sequence update, null included, to the shared NON_UNDOABLE_RESULT, so the caller always
 * gets a successful but empty applied effect batch with id zero.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.services.Result

internal object GanttActionServiceImplApplyUserActionsClosure2 : (SequenceUpdate?) -> Result<AppliedEffectBatch> {
    override fun invoke(p1: SequenceUpdate?): Result<AppliedEffectBatch> {
        return NON_UNDOABLE_RESULT
    }
}
