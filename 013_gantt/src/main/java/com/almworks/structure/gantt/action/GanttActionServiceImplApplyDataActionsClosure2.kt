/*
 * Ignores its argument and always returns the shared NON_UNDOABLE_RESULT, a successful batch with
 * id zero and no effects.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.services.Result

internal object GanttActionServiceImplApplyDataActionsClosure2 : (Any?) -> Result<AppliedEffectBatch> {
    override fun invoke(p1: Any?): Result<AppliedEffectBatch> {
        return NON_UNDOABLE_RESULT
    }
}
