/*
 * Writes one field of a resource's attribute row for a Gantt and returns the change that would
 * undo it. handle always goes through update, which looks the row up by Gantt id and a hash of the
 * resource item id, then edits that row or creates a new one. Both paths write the field and, in
 * sandbox mode, set the flag bit tied to that field. Both then report the resource item and the
 * Gantt item as changed and invalidate the manager's cache for that Gantt.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.attributes.AOResourceAttributeManager
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceAttributeFlag
import com.almworks.structure.gantt.attributes.getItemIdHash
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.almworks.structure.gantt.resources.db.ResourceAvailabilityDbDto
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO
import com.almworks.structure.gantt.util.JsonUtil
import net.java.ao.DBParam
import java.util.EnumSet
import kotlin.reflect.KClass

class ResourceAttributeActionHandler(
    private val aoHelper: AOHelper,
    private val itemTracker: ItemTracker,
    private val idFactory: GanttIdFactory,
    private val manager: AOResourceAttributeManager
) : AbstractChangeHandler<ResourceAttributeAOChange<*>>() {
    /**
     * Declares the change class this handler accepts.
     */
    override val changeType: KClass<ResourceAttributeAOChange<*>> = ResourceAttributeAOChange::class

    override suspend fun handle(
        change: ResourceAttributeAOChange<*>,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<ResourceAttributeAOChange<*>> = update(change, context)

    private fun create(
        change: ResourceAttributeAOChange<*>,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<ResourceAttributeAOChange<*>> {
        val resourceItemId = change.resourceItemId
        val resourceItemIdStr = resourceItemId.toString()
        val resourceItemIdHash = getItemIdHash(resourceItemIdStr)
        // The new value goes through the same conversion the availability field uses, so a create
        // stores the same column format as an update.
        val convertedValue = convertToDBValue(change)
        val params = ArrayList<DBParam>()
        params.add(DBParam(change.fieldToUpdate.fieldName, convertedValue))
        val fieldToClearFlag = RESOURCE_FIELD_TO_CLEAR_FLAG[change.fieldToUpdate]
        // Flag bits are written only in sandbox mode, and only for fields that have an entry in
        // RESOURCE_FIELD_TO_CLEAR_FLAG.
        val flag = if (context.isSandbox) fieldToClearFlag else null
        if (flag != null) {
            // A new row starts with no flags set
            val emptyFlags = AttributeFlags(EnumSet.noneOf(ResourceAttributeFlag::class.java))
            // The second toggle argument is true only for a CLEAR change, so the starting bits
            // depend on whether the field is being cleared.
            val newFlagBits = emptyFlags.toggle(flag, change.type == AOChangeType.CLEAR).toBitVector()
            params.add(DBParam("C_ATTRIBUTE_FLAGS", newFlagBits))
        }
        aoHelper.create(
            ResourceAttributesAO::class.java,
            DBParam("C_GANTT_ID", context.ganttId),
            DBParam("C_RESOURCE_ITEM_ID", resourceItemIdStr),
            DBParam("C_RESOURCE_ITEM_ID_HASH", resourceItemIdHash),
            *params.toTypedArray()
        )
        // Reports both the resource item and the Gantt's own item identity as changed.
        itemTracker.recordChanges(listOf(resourceItemId, idFactory.gantt(context.ganttId)))
        manager.invalidateCache(context.ganttId)
        // No earlier row existed, so the inverse is Discard in sandbox mode and Clear otherwise,
        // not a restore of an old value.
        return Result.success(
            if (context.isSandbox) {
                ResourceAttributeAOChange.Discard(resourceItemId, change.fieldToUpdate)
            } else {
                ResourceAttributeAOChange.Clear(resourceItemId, change.fieldToUpdate)
            }
        )
    }

    /**
     * Availability is stored as JSON of its DB DTO, and a value that is not a
     * ResourceAvailability, null included, becomes null. Every other field's value passes through
     * unchanged.
     */
    private fun convertToDBValue(change: ResourceAttributeAOChange<*>): Any? =
        when (change.fieldToUpdate) {
            ResourceAttributeFieldToUpdate.AvailabilityField -> {
                (change.value as? ResourceAvailability)
                    ?.let { ResourceAvailabilityDbDto.fromModel(it) }
                    ?.let { JsonUtil.toJson(it) }
            }
            else -> change.value
        }

    private fun update(
        change: ResourceAttributeAOChange<*>,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<ResourceAttributeAOChange<*>> {
        // A null result means no row exists for this Gantt and resource, and the change is sent to
        // create.
        val existingResourceAttributeAO = find(context.ganttId, change.resourceItemId)
        return if (existingResourceAttributeAO != null) {
            update(existingResourceAttributeAO, change, context)
        } else {
            create(change, context)
        }
    }

    private fun find(ganttId: Long, resourceItemId: ItemIdentity): ResourceAttributesAO? {
        val resourceItemIdStr = resourceItemId.toString()
        val resourceItemIdHash = getItemIdHash(resourceItemIdStr)
        // The hash column narrows the query, and the exact string comparison then drops rows whose
        // ids only share a hash.
        return aoHelper.find(
            ResourceAttributesAO::class.java,
            AOHelper.whereEq("C_GANTT_ID", ganttId),
            AOHelper.whereEq("C_RESOURCE_ITEM_ID_HASH", resourceItemIdHash)
        ).firstOrNull { it.resourceItemId == resourceItemIdStr }
    }

    private fun <T> update(
        attrs: ResourceAttributesAO,
        change: ResourceAttributeAOChange<T>,
        context: AttributeChangeContext<AppliedEffectBatch>
    ): Result<ResourceAttributeAOChange<*>> {
        val ganttId = context.ganttId
        val isSandbox = context.isSandbox

        val flagToClear = RESOURCE_FIELD_TO_CLEAR_FLAG[change.fieldToUpdate]
        // Decode the stored bit vector into a flag set
        val storedFlagBits = attrs.attributeFlags ?: 0L
        val flagSet = EnumSet.noneOf(ResourceAttributeFlag::class.java)
        for (value in ResourceAttributeFlag::class.java.enumConstants) {
            // Bit n of the stored Long marks the flag whose rank is n, and a null column reads as
            // no flags. For example, a stored 5 (binary 101) yields the flags of rank 0 and 2.
            // Ranks of 64 or more cannot fit in a Long and are skipped.
            if (value.rank < 64 && (storedFlagBits and (1L shl value.rank)) > 0L) {
                flagSet.add(value)
            }
        }
        val currentFlags = AttributeFlags(flagSet)
        // Writes the new value onto the row and keeps the previous one for building the inverse
        // change.
        val oldValue = change.fieldToUpdate.update(attrs, change.value)
        // oldFlagSet is whether currentFlags contains the field's flag. It is false outside
        // sandbox mode and for fields without a flag.
        val oldFlagSet = if (isSandbox && flagToClear != null) {
            attrs.attributeFlags = currentFlags.toggle(flagToClear, change.type == AOChangeType.CLEAR).toBitVector()
            currentFlags.contains(flagToClear)
        } else {
            false
        }
        // Saves the row, then reports the changes and invalidates the cache, in the same order
        // create uses.
        AOHelper.save(attrs)
        itemTracker.recordChanges(listOf(change.resourceItemId, idFactory.gantt(ganttId)))
        manager.invalidateCache(context.ganttId)
        // reverse receives the old value, the old flag state and the mode, and from these builds
        // the undo change.
        return Result.success(change.reverse(oldValue, oldFlagSet, isSandbox))
    }
}
