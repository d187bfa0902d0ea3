/*
 * Applies a precomputed batch of leveling-delay changes to a ResourceLevelingDelaysBean and, in
 * the same pass, records each item's previous delay in the caller's map, which the provider turns
 * into an undo batch effect.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.leveling.ResourceLevelingDelaysBean
import com.almworks.structure.gantt.leveling.updateValue

/**
 * Performs batch update of the leveling delays
 */
internal class SandboxLevelingDelayEffectProviderBatchUpdateValidEffectClosure1x1 (
        private val updates : Map<String, LevelingDelayUpdate>,
        private val oldDelays : MutableMap<String, List<Any?>>) : (ResourceLevelingDelaysBean) -> Unit {

    override fun invoke(bean: ResourceLevelingDelaysBean) {
        updates.forEach { (itemId, update) ->
            bean.updateValue(update.ganttItemId, update.newValue)

            // A null old value becomes a one-element list, which batch parsing reads as an update
            // without a delay.
            val updateList = update.oldValue?.let{
                listOf(update.ganttItemId, it)
            } ?: listOf(update.ganttItemId)
            oldDelays[itemId] = updateList
        }
    }
}
