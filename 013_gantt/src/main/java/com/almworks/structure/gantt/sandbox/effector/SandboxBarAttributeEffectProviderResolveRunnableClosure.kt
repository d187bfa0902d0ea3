/*
 * Runs the writes of a resolved effect and produces the effect that undoes them.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.storage.entity.BarAttributesAO

/**
 * Applies the bar attribute updates (creating the entity if there is none yet)
 * and returns the [StoredEffect] that restores the previous values
 */
internal class SandboxBarAttributeEffectProviderResolveRunnableClosure(
    private val ao: BarAttributesAO?,
    private val runnableUpdates: List<InternalFieldUpdate<*>>,
    private val provider: SandboxBarAttributeEffectProvider,
    private val ganttId: Long,
    private val ganttItemId: String,
    private val itemId: ItemIdentity,
    private val undoValues: Map<String, Any?>
) : () -> StoredEffect {
    override fun invoke(): StoredEffect {
        // An existing row is changed in place and saved; otherwise a new row is inserted with all
        // runnable updates plus the identifying columns from create.
        if (ao != null) {
            runnableUpdates.forEach { it.update(ao) }
            AOHelper.save(ao)
        } else {
            val aoParams = provider.create(ganttId, ganttItemId, runnableUpdates)
            provider.aoHelper.create(BarAttributesAO::class.java, *aoParams)
        }
        // The item is reported to the item tracker only after the write.
        provider.itemTracker.recordChange(itemId)
        // The undo effect uses the parameter names that resolve reads, so resolving it restores
        // undoValues, clearing fields whose old value was null.
        return StoredEffect
            .Builder("com.almworks.structure.gantt:gantt-sandbox-bar-attribute-effect-provider")
            .setParameter(PARAM_GANTT_ID, ganttId)
            .setParameter(PARAM_GANTT_ITEM_ID, ganttItemId)
            .setParameter(PARAM_ITEM_ID, itemId.toString())
            .setValuesParameters(undoValues)
            .build()
    }
}
