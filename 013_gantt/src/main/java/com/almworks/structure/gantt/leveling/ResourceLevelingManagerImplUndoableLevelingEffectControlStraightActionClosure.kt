package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.action.data.GanttEffectContext

/**
 * Redo of a leveling: once its job has stored the delays, the stored change is applied again; while it still runs
 * there is nothing to redo.
 */
internal class ResourceLevelingManagerImplUndoableLevelingEffectControlStraightActionClosure(
    private val manager: ResourceLevelingManagerImpl,
    private val control: ResourceLevelingManagerImpl.UndoableLevelingEffectControl
) : (GanttEffectContext) -> Unit {
    override fun invoke(context: GanttEffectContext) {
        // No result means the job has not stored yet; redo does nothing rather than restart it.
        val result = control.levelingResult ?: return
        // Results with no extractable changes are skipped as well.
        val (straight, _) = manager.extractLevelingChanges(result) ?: return
        manager.invokeBatchLevelingAction(control.gantt, straight, control.actionService)
    }
}
