/*
 * Resolves a stored sandbox effect that sets or clears bar attributes of one gantt item into an
 * EffectResponse. resolve reads the item id, gantt id, gantt item id and values from the effect
 * parameters, and answers with an error as soon as one of them is missing. It then turns each
 * value into a field update and compares it with the stored BarAttributesAO row. Only updates that
 * change something become runnable. The runnable closure writes them and returns an undo effect
 * holding the previous values. setValuesParameters and getEffectValues are the write and read
 * sides of one encoding of those values.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.effect.EffectProvider
import com.almworks.jira.structure.api.effect.EffectResponse
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.rest.data.sandbox.history.change.MessageVariant
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.jira.util.I18nHelper
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

/**
 * Non-null values go as a map under "values", and null ones as a key list under "null_values";
 * each parameter is set only when its part is non-empty, e.g. {a=1, b=null} gives values={a=1} and
 * null_values=[b].
 */
internal fun StoredEffect.Builder.setValuesParameters(
    values: Map<String, Any?>
): StoredEffect.Builder {
    val nonNulls = values.filterValues { it != null }
    val nulls = values.filterValues { it == null }
    if (nonNulls.isNotEmpty()) {
        setParameter("values", nonNulls)
    }
    if (nulls.isNotEmpty()) {
        setParameter("null_values", nulls.keys.toList())
    }
    return this
}

/**
 * aoHelper and itemTracker are internal so the runnable closure can create rows and record the
 * change.
 */
class SandboxBarAttributeEffectProvider(
    internal val aoHelper: AOHelper,
    private val pluginHelper: StructurePluginHelper,
    private val dateTimeFormatterFactory: DateTimeFormatterFactory,
    private val durationHelper: GanttDurationHelper,
    internal val itemTracker: ItemTracker
): EffectProvider {


    override fun resolve(effect: StoredEffect): EffectResponse {
        // A missing or unparsable item id leaves no identity to report, so EMPTY_RESPONSE lists no
        // affected items; every later error lists the identity.
        val identity = SandboxValueConverter.parseIdentity(effect.itemId(), logger) ?: return EMPTY_RESPONSE
        val affectedItems = listOf(identity)

        val ganttId = effect.ganttId() ?: return noGanttResponse(affectedItems)
        // An empty gantt item id is rejected the same way as a missing one.
        val ganttItemId = effect.ganttItemIdentity()?.takeIf { it.isNotEmpty() }
            ?: return EffectResponse.error(I18nText("s.gantt.sandbox.effector.provider.error.no-gantt-item-id"), description(ganttId), affectedItems)

        // An effect with neither "values" nor "null_values" reaches this check with an empty map
        // and is rejected.
        val effectValues = effect.getEffectValues().takeIf { it.isNotEmpty() }
            ?: return EffectResponse.error(I18nText("s.gantt.sandbox.effector.provider.error.no-values"), description(ganttId), affectedItems)

        val i18n = pluginHelper.i18n

        // The user's formatter is fetched now, but its COMPLETE-style copy is built lazily, only
        // if something formats a date.
        val formatterContext = EffectorChangeFormatterContext(
            durationHelper,
            dateTimeFormatterFactory.formatter().forLoggedInUser().let { formatter -> lazy { formatter.withStyle(DateTimeStyle.COMPLETE) } }
        )

        // A null row means the bar has no stored attributes yet, and the else branch below then
        // treats every old value as null.
        val selectedAO = select(ganttId, ganttItemId)

        val updates: UpdateSet<InternalFieldUpdate<*>>
        val currentValues: Map<String, Any?>

        try {
            // createUpdates can throw SandboxMergeException for a bad field or value; the catch
            // turns it into an error response.
            val createdUpdates = createUpdates(effectValues, formatterContext)

            val (createdUpdateSet, createdCurrentValues) = if (selectedAO != null) {
                val oldValues = createdUpdates.currentValues(selectedAO)

                val changedFields = createdUpdates.filter { update ->
                    update.isValueChanged(oldValues[update.field.effectParameterName])
                }.map { update -> update.field.effectParameterName }.toSet()

                // The predicate accepts only updates of fields whose value differs from the row,
                // and the undo map keeps old values for just those fields.
                val updateSet = createdUpdates.toUpdateSet(SandboxBarAttributeEffectProviderResolveUpdateSetClosure(changedFields))
                // keep the previous values only for the fields that are actually changed
                val filteredCurrentValues = oldValues.filterKeys(changedFields::contains)

                updateSet to filteredCurrentValues
            } else {
                // With no row, an update is kept only if it differs from null, and its undo value
                // is null, so undo clears that field through "null_values".
                val affectedUpdates = createdUpdates.filter { update -> update.isValueChanged(null) }
                val updateSet = affectedUpdates.toUpdateSet()
                val filteredCurrentValues: Map<String, Any?> = affectedUpdates.associate { it.field.effectParameterName to null }

                updateSet to filteredCurrentValues
            }

            updates = createdUpdateSet
            currentValues = createdCurrentValues
        } catch (e: SandboxMergeException) {
            return EffectResponse.error(e.i18nMessage, description(ganttId), affectedItems)
        }

        // Without runnable updates, the response is empty and describes all updates in their
        // pre-change wording.
        return if (updates.hasRunnableUpdates()) {
            val runnableUpdates = updates.runnableUpdates()
            // When invoked, the closure writes selectedAO, or a new row if it is null, and returns
            // the undo effect built from currentValues.
            val runnable: () -> StoredEffect = SandboxBarAttributeEffectProviderResolveRunnableClosure(
                selectedAO,
                runnableUpdates,
                this, ganttId, ganttItemId, identity,
                currentValues
            )
            // joinToString uses its default ", " separator, giving one readable line per variant.
            val preChangeDesc = runnableUpdates.joinToString { it.describe().text(i18n, MessageVariant.PRE_CHANGE) }
            val changedDesc = runnableUpdates.joinToString { it.describe().text(i18n, MessageVariant.POST_CHANGE) }
            EffectResponse.valid(
                runnable,
                description(changedDesc),
                description(preChangeDesc),
                affectedItems
            )
        } else {
            EffectResponse.empty(
                description(updates.joinToString { it.describe().text(i18n, MessageVariant.PRE_CHANGE) }),
                affectedItems
            )
        }
    }

    override fun optimize(effects: List<StoredEffect>): List<StoredEffect> {
        return super.optimize(effects)
    }

    @Throws(SandboxMergeException::class)
    private fun createUpdates(
        values: Map<String, Any?>,
        formatterContext: EffectorChangeFormatterContext
    ): List<InternalFieldUpdate<*>> {
        // Updates keep the iteration order of the values map, which also orders the descriptions.
        return values.map { (fieldName, fieldValue) ->
            InternalField.createUpdate(formatterContext, fieldName, fieldValue)
        }
    }

    /**
     * Keys are effect parameter names, the same keys used in values and in changedFields.
     */
    private fun List<InternalFieldUpdate<*>>.currentValues(ao: BarAttributesAO): Map<String, Any?> {
        return this.associate { update -> update.field.effectParameterName to update.current(ao) }
    }

    /**
     * Rows are matched by gantt id and the SHA-1 hex of the item id, which create also stores;
     * with several matches the first is taken, and with none the result is null.
     */
    private fun select(ganttId: Long, itemId: String): BarAttributesAO? {
        val selectedAO = aoHelper.find(
            BarAttributesAO::class.java,
            AOHelper.whereEq("C_GANTT_ID", ganttId),
            AOHelper.whereEq("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemId))
        )

        return selectedAO.firstOrNull()
    }

    /**
     * Column values for a new row: one DBParam per update, plus the gantt id, the raw item id and
     * its SHA-1 hash for select to match.
     */
    internal fun create(
        ganttId: Long,
        ganttItemId: String,
        updates: List<InternalFieldUpdate<*>>
    ): Array<DBParam> {
        return updates.map { it.create() }.toMutableList().apply {  add(
            DBParam("C_GANTT_ID", ganttId)
        )
            add(DBParam("C_ITEM_ID", ganttItemId)
        )
            add(DBParam("C_ITEM_ID_HASH", DigestUtils.sha1Hex(ganttItemId)
        ))
        }.toTypedArray()
    }

    /**
     * Reverses setValuesParameters; a missing or wrongly typed parameter counts as empty, and a
     * key present in both ends up null because the right-hand map of + wins.
     */
    @Suppress("UNCHECKED_CAST")
    private fun StoredEffect.getEffectValues(): Map<String, Any?> =
        ((parameters[PARAM_VALUES] as? Map<String, Any?>) ?: emptyMap()) +
                (((parameters[PARAM_NULL_VALUES] as? List<String>)
                    ?.associateWith { null })
                    ?: emptyMap())

     /**
      * The message key is the clear or set key followed by the variant key; set messages also take
      * the new value.
      */
     private fun InternalFieldUpdateDescription.text(
         i18n: I18nHelper,
         variant: MessageVariant
    ): String = when (this) {
        is InternalFieldUpdateDescription.Clear -> i18n.getText("s.gantt.sandbox.effector.provider.description.clear${variant.key}", fieldName)
        is InternalFieldUpdateDescription.Set -> i18n.getText("s.gantt.sandbox.effector.provider.description.set${variant.key}", fieldName, value)
    }



    companion object {
        private val logger = createLogger()
        /**
         * These must equal the literals written by setValuesParameters, or undo effects would lose
         * their values.
         */
        const val PARAM_VALUES = "values"
        const val PARAM_NULL_VALUES = "null_values"

        /**
         * The runnable closure builds undo effects under this same key string, so they are
         * resolved again by this provider.
         */
        const val EFFECT_PROVIDER_KEY =
            "com.almworks.structure.gantt:gantt-sandbox-bar-attribute-effect-provider"
    }
}
