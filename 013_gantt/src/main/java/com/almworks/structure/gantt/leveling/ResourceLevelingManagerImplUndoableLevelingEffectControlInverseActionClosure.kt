package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.action.data.GanttEffectContext

/**
 * Undo of a leveling: a leveling still running is stopped; one that has stored its delays has them reverted.
 */
internal class ResourceLevelingManagerImplUndoableLevelingEffectControlInverseActionClosure(
    private val control: ResourceLevelingManagerImpl.UndoableLevelingEffectControl,
    private val manager: ResourceLevelingManagerImpl
) : (GanttEffectContext) -> Unit {
    override fun invoke(context: GanttEffectContext) {
        val result = control.levelingResult
        // No result yet means the job is still running, so undo stops it instead of reverting.
        if (result == null) {
            val info = control.levelingInfo
            manager.levelingPropertyService.stopIfActual(info.ganttId, info.nodeId, info.version)
            return
        }
        // If no changes can be extracted from the result, there is nothing to revert.
        val (_, inverse) = manager.extractLevelingChanges(result) ?: return
        manager.invokeBatchLevelingAction(control.gantt, inverse, control.actionService)
    }
}
