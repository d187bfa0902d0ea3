/*
 * Resolves stored sandbox effects that change resource-leveling delays on a gantt, either for one
 * item or as a batch keyed by item id. resolve reads the gantt id, tries to parse the batch
 * parameter and then hands off to batchUpdate or singleUpdate. Each path loads the current delays
 * through LevelingDelayIO, compares them with the requested values and returns an empty response
 * when nothing would change. A valid response wraps a deferred Effect that writes the new values,
 * records the changed items in the item tracker and returns a stored effect carrying the old
 * values, so the change can be reverted. optimize folds three or more stored effects for each
 * gantt into one batch effect.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.structure.gantt.util.TypeUtils
import com.almworks.jira.structure.api.effect.Effect
import com.almworks.jira.structure.api.effect.EffectProvider
import com.almworks.jira.structure.api.effect.EffectResponse
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.leveling.LevelingDelayIO
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.rest.data.sandbox.history.change.MessageVariant
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.util.ValueFormatterUtil
import com.atlassian.jira.util.I18nHelper

//region Effect parameters
/**
 * Leveling delay stored in the effect parameters
 */
private fun StoredEffect.levelingDelay() = TypeUtils.getLongParameter(parameters, "levelingDelay")

/**
 * Leveling delays stored in a batch effect, keyed by item id
 */
private fun StoredEffect.batchUpdate() : Map<String, LevelingUpdate>? {

    // The same key as PARAM_BATCH_UPDATE: each entry maps an item id string to a list of the gantt
    // item id and an optional delay, and a missing or non-map value returns null.
    val effectParameters = this.parameters["levelingDelays"]

    if (effectParameters is Map<*, *>){

        return effectParameters.mapKeys { key ->
            if (key.key is String) {
                key.key as String
            } else {
                // One bad key rejects the whole batch, and resolve turns this exception into an
                // error response.
                throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.wrong-value", key.key, "Leveling Delay")
            }
        }.mapValues { value  ->
            val list = value.value

            // A one-element list carries no delay; the batch closure writes exactly this shape
            // when an item's old delay was null, so undo effects parse back here.
            if (list is List<*> && list[0] != null && list[0] is String){
                if (list.size == 1) {
                    LevelingUpdate(list[0] as String)
                } else {
                    // The second element goes through TypeUtils.asLong, so ["g1", 3600] becomes
                    // LevelingUpdate("g1", 3600).
                    LevelingUpdate(list[0] as String, TypeUtils.asLong(list[1]))
                }
            } else {
                throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.wrong-value", list, "Leveling Delay")
            }
        }
    }
    else {
        return null
    }
}
//endregion

class SandboxLevelingDelayEffectProvider(
        private val aoHelper: AOHelper,
        private val durationHelper: GanttDurationHelper,
        private val i18nHelper: I18nHelper,
        internal val itemTracker: ItemTracker
) : EffectProvider {

    /**
     * Resolved once at construction and used as the field label in every single-change
     * description.
     */
    private val fieldName = i18nHelper.getText("s.gantt.sandbox.effector.provider.+levelingDelay+.field")

    override fun resolve(effect: StoredEffect): EffectResponse {
        val gId = effect.ganttId() ?: return noGanttResponse(emptyList())

        // Malformed batch parameters stop resolution here with the exception's message and no
        // target items.
        val levelingDelays = try {
            effect.batchUpdate()
        } catch (e: SandboxMergeException) {
            return EffectResponse.error(e.i18nMessage, EMPTY_DESCRIPTION, emptyList())
        }
        // Null means the batch parameter is absent or not a map, so the effect is handled as a
        // single-item change.
        return when (levelingDelays) {
            null -> singleUpdate(gId, effect)
            else -> batchUpdate(gId, levelingDelays, effect.parameters[FIXED_SIZE_MESSAGE] == true)
        }
    }

    private fun batchUpdate(ganttId: Long,
                            batch: Map<String, LevelingUpdate>, fixedSizeMessage: Boolean = false): EffectResponse {
        // Delays are loaded at resolve time, so the old values compared below are a snapshot taken
        // before the Effect runs.
        val delays = createLevelingDelayIO(ganttId).load()

        val destination = batch
                .mapValues { (_, v) ->
                    val (ganttItemId, newValue) = v
                    val id = GanttId.parse(ganttItemId)
                    val oldValue = delays.getDelay(id)
                    LevelingDelayUpdate(ganttItemId = ganttItemId, oldValue = oldValue, newValue = newValue)
                }

        // skip records whose value doesn't change
        val updates = destination.filterValues { it.newValue != it.oldValue }


        return if (updates.isNotEmpty()) {

            // Nothing is written until the Effect is applied; then one update call writes all
            // changed delays while the closure fills oldDelays, which becomes an undo batch
            // created with fixed set to true.
            val updateEffect = Effect {
                // put old leveling delays in this map
                val oldDelays = LinkedHashMap<String, List<Any?>>()
                createLevelingDelayIO(ganttId).update(SandboxLevelingDelayEffectProviderBatchUpdateValidEffectClosure1x1(updates, oldDelays))
                // record the changed items
                val itemIds = updates.keys.mapNotNull { SandboxValueConverter.parseIdentity(it, logger) }
                itemTracker.recordChanges(itemIds)
                // return batch effect, that restores old values
                createBatchEffect(ganttId, oldDelays, true)
            }

            // With the fixed flag set, the message counts the whole batch: for 5 entries with 2
            // real changes it reports 5 instead of 2.
            val changed = if (updates.size != batch.size && fixedSizeMessage) batch.size else updates.size

            val effectDescription = batchChangeDescription(changed, MessageVariant.POST_CHANGE)
            val effectPreDescription = batchChangeDescription(changed, MessageVariant.PRE_CHANGE)
            val effectTargetItemIds = updates.keys.map { SandboxValueConverter.parseIdentity(it, logger) }
            EffectResponse.valid(
                    updateEffect,
                    description(effectDescription),
                    description(effectPreDescription),
                    effectTargetItemIds
            )
        } else {
            // When no value changes, the description still counts every requested entry.
            val effectDescription = batchChangeDescription(batch.size, MessageVariant.PRE_CHANGE)
            val effectTargetItemIds = batch.keys.mapNotNull { SandboxValueConverter.parseIdentity(it, logger) }
            EffectResponse.empty(
                    description(effectDescription),
                    effectTargetItemIds
            )
        }
    }

    private fun singleUpdate(ganttId: Long, effect: StoredEffect): EffectResponse {
        // An effect missing its item id or gantt item id yields EMPTY_RESPONSE instead of an
        // error.
        val itemId = SandboxValueConverter.parseIdentity(effect.itemId(), logger) ?: return EMPTY_RESPONSE
        val ganttItemId = effect.ganttItemIdentity() ?: return EMPTY_RESPONSE
        val newLevelingDelay = effect.levelingDelay()
        val levelingDelayIO = createLevelingDelayIO(ganttId)
        val delays = levelingDelayIO.load()
        val oldLevelingDelay = delays.getDelay(GanttId.parse(ganttItemId))

        val effectPreDescription = singleChangeDescription(newLevelingDelay, MessageVariant.PRE_CHANGE)

        // Equal values, including both null, give an empty response that only carries the
        // pre-change text.
        return if (oldLevelingDelay != newLevelingDelay) {
            val validEffect = SandboxLevelingDelayEffectProviderSingleUpdateValidEffectClosure(
                    levelingDelayIO, this, itemId, ganttId, ganttItemId, newLevelingDelay)

            val effectDescription = singleChangeDescription(newLevelingDelay, MessageVariant.POST_CHANGE)

            // Wrapping the closure defers the write, the tracker update and the building of the
            // undo effect until the effect is applied.
            val updateEffect = Effect { validEffect.invoke() }

            EffectResponse.valid(
                    updateEffect,
                    description(effectDescription),
                    description(effectPreDescription),
                    listOf(itemId)
            )
        } else {
            EffectResponse.empty(
                    description(effectPreDescription),
                    listOf(itemId)
            )
        }
    }



    private fun createLevelingDelayIO(ganttId: Long) = LevelingDelayIO(ganttId, aoHelper)

    /**
     * A null delay picks the clear message, and a non-null one the set message with the formatted
     * duration; variant.key is appended to pick the pre- or post-change text.
     */
    private fun singleChangeDescription(value: Long?, variant: MessageVariant) =
            value
                    ?.let { i18nHelper.getText("s.gantt.sandbox.effector.provider.description.set${variant.key}",
                                               fieldName, ValueFormatterUtil.formatDuration(durationHelper, it)) }
                    ?: i18nHelper.getText("s.gantt.sandbox.effector.provider.description.clear${variant.key}", fieldName)

    private fun batchChangeDescription(value: Int, variant: MessageVariant) =
            i18nHelper
                    .getText("s.gantt.sandbox.effector.provider.description.levelingDelay.batch${variant.key}", value)


    override fun optimize(effects: List<StoredEffect>): List<StoredEffect> {
        // Lists of up to OPTIMIZE_THRESHOLD (2) effects go to the default optimize, and only three
        // or more are merged.
        return if (effects.size > OPTIMIZE_THRESHOLD) {
            // validStoredEffect guarantees a gantt id, so the !! in groupBy cannot fail on the
            // valid group.
            val (valid, invalid) = effects.partition(::validStoredEffect)
            val merged = valid
                    .groupBy { it.ganttId()!! }
                    .mapValues { (gId, list) -> mergeEffects(gId, list) }

            (merged.values.filterNotNull() + invalid.asSequence()).toList()
        } else
            super.optimize(effects)
    }

    private fun validStoredEffect(effect: StoredEffect) =
            effect.ganttId() != null
            && effect.itemId() != null
            && effect.ganttItemIdentity() != null

    /**
     * For effects A(item1, delay 10) then B(item1, delay 20), the reversed walk stores item1 from
     * B first, so the batch keeps [ganttItemId, 20].
     */
    private fun mergeEffects(ganttId: Long, effects: List<StoredEffect>): StoredEffect? {
        val delays = LinkedHashMap<String, List<Any?>>()
        // walk the effects from the last one to the first one
        effects.asReversed().forEach {
            it.itemId()?.run {
                // a key already present keeps the value of the later effect
                delays.putIfAbsent(this, it.levelingDelay()?.run { listOf(it.ganttItemIdentity(), this) } ?: listOf(it.ganttItemIdentity()))
            }
        }
        return if (delays.isNotEmpty()) createBatchEffect(ganttId, delays) else null
    }

    /**
     * Builds an effect under this provider's key, so resolve receives it again and reads it as a
     * batch because PARAM_BATCH_UPDATE is set.
     */
    private fun createBatchEffect(
            ganttId: Long, delays: Map<String, List<Any?>>, fixed: Boolean = false
    ): StoredEffect {
        return StoredEffect.Builder(EFFECT_PROVIDER_KEY)
                .setParameter("ganttId", ganttId)
                .setParameter(PARAM_BATCH_UPDATE, delays)
                .setParameter(FIXED_SIZE_MESSAGE, fixed)
                .build()
    }

    companion object {
        /**
         * The single-update closure builds its undo effects with this same literal key.
         */
        const val EFFECT_PROVIDER_KEY = "com.almworks.structure.gantt:gantt-sandbox-leveling-delay-effect-provider"

        const val PARAM_LEVELING_DELAY = "levelingDelay"
        const val PARAM_BATCH_UPDATE = "levelingDelays"
        const val FIXED_SIZE_MESSAGE = "fixedSizeMessage"
        const val OPTIMIZE_THRESHOLD = 2

        private val logger = createLogger()
    }
}
