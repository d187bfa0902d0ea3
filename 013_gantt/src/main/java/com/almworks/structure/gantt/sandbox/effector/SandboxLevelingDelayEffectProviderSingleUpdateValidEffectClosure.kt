/*
 * Performs a deferred leveling-delay change for one item: invoke writes the new delay through
 * LevelingDelayIO, records the item with the provider's item tracker and returns a stored effect
 * under the provider's key that holds the prior delay. When that effect is resolved, it goes
 * through singleUpdate and restores the old value.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.leveling.LevelingDelayIO
import com.almworks.structure.gantt.leveling.updateValue

/**
 * Updates one leveling delay
 */
internal class SandboxLevelingDelayEffectProviderSingleUpdateValidEffectClosure(
        private val levelingDelayIO : LevelingDelayIO,
        private val provider : SandboxLevelingDelayEffectProvider,
        private val itemId : ItemIdentity,
        private val ganttId : Long,
        private val ganttItemId : String,
        private val newLevelingDelay :Long?) : () -> StoredEffect {

    override fun invoke() : StoredEffect {
        // Whatever the update block returns from updateValue becomes the undo effect's
        // levelingDelay.
        val oldLevelingDelay = levelingDelayIO.update { it.updateValue(ganttItemId, newLevelingDelay) }

        provider.itemTracker.recordChange(itemId)
        return StoredEffect.Builder("com.almworks.structure.gantt:gantt-sandbox-leveling-delay-effect-provider")
                .setParameter("ganttId", ganttId)
                .setParameter("ganttItemId", ganttItemId)
                .setParameter("itemId", itemId.toString())
                .setParameter("levelingDelay", oldLevelingDelay)
                .build()
    }
}
