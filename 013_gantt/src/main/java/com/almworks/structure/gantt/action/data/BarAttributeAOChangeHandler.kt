/*
 * Stores bar attribute changes as BarAttributesAO records and returns the change that reverses
 * each one. Records are keyed by gantt id and a SHA-1 hash of the serialized gantt item id. handle
 * delegates to update, which looks up the row's record and either edits it in place or creates a
 * new one. In sandbox mode, it also keeps a per-field clear flag in the record's bit vector and
 * invalidates the sandbox attribute cache for the gantt. Both paths record the change for the
 * row's structure item with the item tracker.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ClearAttributeFlag
import com.almworks.structure.gantt.attributes.emptyAttributeFlags
import com.almworks.structure.gantt.attributes.fromBitVector
import com.almworks.structure.gantt.config.GanttServiceProviderManager
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.almworks.structure.gantt.storage.id.GanttId
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

@Suppress("unused")
class BarAttributeAOChangeHandler(
        private val serviceProviderManager: GanttServiceProviderManager<*, *, *>,
        private val rowManager: RowManager,
        private val helper: AOHelper,
        private val itemTracker: ItemTracker,
        private val sandboxAttributesProvider: SandboxAttributesProvider)
    : AbstractChangeHandler<BarAttributesAOChange<*>>() {

    override val changeType = BarAttributesAOChange::class

    override suspend fun handle(change: BarAttributesAOChange<*>, context: AttributeChangeContext<AppliedEffectBatch>) =
            update(change, context)

    /**
     * Pairs the record, which is null when none exists, with the row's structure item id used for
     * change tracking and its gantt item id used for the hash key.
     */
    private data class BarAttributesWithIds(
            val barAttrs: BarAttributesAO?,
            val structureItemId: ItemIdentity,
            val ganttId: GanttId
    )

    /**
     * Resolves the row's gantt item through the gantt's own item id resolver, then queries by
     * gantt id and hash; if several records match, only the first is used.
     */
    private fun find(rowId: Long, ganttId: Long): BarAttributesWithIds {
        val idResolver = serviceProviderManager.getServiceProvider(ganttId).itemIdResolver
        val (structureItemId, itemGanttId) = rowManager.getRow(rowId).let { it.itemId to idResolver.toGanttItem(rowId)}
        return BarAttributesWithIds(
                helper.find(BarAttributesAO::class.java,
                AOHelper.whereEq("C_GANTT_ID", ganttId),
                AOHelper.whereEq("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemGanttId.serialize())))
                .firstOrNull(),
                structureItemId,
                itemGanttId
        )
    }

    private fun update(change: BarAttributesAOChange<*>, context: AttributeChangeContext<AppliedEffectBatch>): Result<BarAttributesAOChange<*>> {
        val (barAttrs, itemId, itemGanttId) = find(change.rowId, context.ganttId)
        return if (barAttrs != null) doUpdate(context, barAttrs, change, itemId)
        else doCreate(context, itemGanttId, change, context.ganttId, itemId)
    }

    private fun <T> doUpdate(context: AttributeChangeContext<AppliedEffectBatch>, barAttrs: BarAttributesAO,
                             change: BarAttributesAOChange<T>, itemId: ItemIdentity): Result<BarAttributesAOChange<*>> {
        // The clear flag is set before the field value is written; outside sandbox mode
        // oldFlagValue stays null and the flags column is not touched.
        val oldFlagValue = if (context.isSandbox) {
            setAttributeFlag(context, barAttrs, change.fieldToUpdate, change.type == AOChangeType.CLEAR)
        } else null
        // update returns the field's previous value, which goes into the reverse change together
        // with the previous flag state.
        val oldValue = change.fieldToUpdate.update(barAttrs, change.value)
        AOHelper.save(barAttrs)
        itemTracker.recordChange(itemId)
        if (context.isSandbox) sandboxAttributesProvider.invalidate(context.ganttId)
        return Result.success(change.reverse(oldValue, oldFlagValue, context.isSandbox))
    }

    // Returns whether the clear flag was set before it was toggled
    private fun setAttributeFlag(context: AttributeChangeContext<AppliedEffectBatch>, barAttrs: BarAttributesAO,
                                 fieldToUpdate: BarAttributeFieldToUpdate<*>, value: Boolean?): Boolean?
    {
        // Returns null, leaving flags untouched, when the value is null, when the field has no
        // clear flag, or when the context is not a sandbox.
        if (value == null) return null
        val flag = FIELD_TO_CLEAR_FLAG[fieldToUpdate]
                    ?.takeIf { context.isSandbox }
                    ?: return null
        // A null flags column is read as 0. For example, a CLEAR change on such a record starts
        // from an empty set, so the method returns false.
        val currentFlags = fromBitVector<ClearAttributeFlag>(barAttrs.attributeFlags ?: 0L)
        barAttrs.setAttributeFlags(currentFlags.toggle(flag, value).toBitVector())
        return currentFlags.contains(flag)
    }

    /**
     * The new record stores both the hash, which find queries on, and the full serialized gantt
     * item id.
     */
    private fun <T> doCreate(context: AttributeChangeContext<AppliedEffectBatch>, itemGanttId: GanttId, change: BarAttributesAOChange<T>, ganttId: Long, itemId: ItemIdentity): Result<BarAttributesAOChange<*>> {
        val params = getCreateParams(context, change)
        helper.create(BarAttributesAO::class.java,
                *listOf(
                        DBParam("C_GANTT_ID", ganttId),
                        DBParam("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemGanttId.serialize())),
                        DBParam("C_ITEM_ID", itemGanttId.serialize()),
                        *params.toTypedArray()
                ).toTypedArray())
        itemTracker.recordChange(itemId)
        if (context.isSandbox) sandboxAttributesProvider.invalidate(ganttId)
        // No record existed before, so the reverse change carries the field's empty value and a
        // false flag state.
        return Result.success(change.reverse(emptyValue(change.fieldToUpdate), false, context.isSandbox))
    }

    /**
     * Combines the field's own column from create with, in sandbox mode and only for fields that
     * have a clear flag, a flags column built from an empty set.
     */
    private fun <T> getCreateParams(context: AttributeChangeContext<AppliedEffectBatch>, change: BarAttributesAOChange<T>): Collection<DBParam> {
        val params = arrayListOf(
                change.fieldToUpdate.create(change.value)
        )
        val attrs = FIELD_TO_CLEAR_FLAG[change.fieldToUpdate]
                ?.takeIf { context.isSandbox }
                ?.let { emptyAttributeFlags<ClearAttributeFlag>().toggle(it, change.type == AOChangeType.CLEAR).toBitVector() }
        if (attrs != null) params.add(DBParam("C_ATTRIBUTE_FLAGS", attrs))
        return params
    }

    /**
     * The type field reverts to BarType.NONE as a string; every other field reverts to null.
     */
    private fun <T> emptyValue(field: BarAttributeFieldToUpdate<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return if (field == BarAttributeFieldToUpdate.TypeField) BarType.NONE.toString() as T
        else null
    }
}
