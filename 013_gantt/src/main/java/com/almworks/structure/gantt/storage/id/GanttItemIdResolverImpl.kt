package com.almworks.structure.gantt.storage.id

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.gantt.forest.GanttForest
import com.almworks.structure.gantt.storage.ForestIndex
import java.util.function.Supplier

/**
 * The gantt item of a forest row: a row whose item stands once in the forest has the item's strong id
 * (`typeId/longId` or `typeId//stringId`, the type id from the item type registry); a row whose item stands in
 * several rows has a weak id, the chain of its item and its ancestors' items up to the root, so that each row's
 * gantt item is its own.
 */
class GanttItemIdResolverImpl(
    private val ganttForest: GanttForest,
    private val itemTypeRegistry: ItemTypeRegistry,
    private val forestIndex: Supplier<ForestIndex>
) : GanttItemIdResolver {

    override fun toGanttItem(rowId: Long): GanttId {
        val itemId = ganttForest.getItemId(rowId)
        val rows = ganttForest.findRows(itemId)
        var count = 0
        // the row manager finds the item's rows of all forests (also rows no forest holds now): this forest's count
        while (rows.hasNext() && count < 2) {
            if (ganttForest.forest.indexOf(rows.nextValue()) >= 0) count++
        }
        // A count of 0 or 1 gives the strong id.
        if (count < 2) return strong(serialize(itemId))
        val forest = ganttForest.forest
        val chain = ArrayList<String>()
        chain.add(serialize(itemId))
        // The chain runs from the row's own item up through each parent to the root. For a row of
        // C under B under A it is [C, B, A], so two rows of C under different parents get
        // different ids.
        var index = forestIndex.get().getIndex(rowId)
        while (index >= 0) {
            index = forest.getParentIndex(index)
            if (index >= 0) chain.add(serialize(ganttForest.getItemId(forest.getRow(index))))
        }
        return weak(chain)
    }

    override fun fromGanttItem(itemId: GanttId): ItemIdentity {
        val identity = itemId.structureIdentity
        val longPos = identity.indexOf(LONG_ID_DELIMITER)
        // A missing delimiter, or one at position 0, leaves no type id and throws
        // IllegalArgumentException. A type id that is not a number throws NumberFormatException.
        require(longPos > 0) { "Identity type was not found in $identity" }
        val itemType = itemTypeRegistry.getTypeKey(identity.substring(0, longPos).toInt())
        // The string-id delimiter starts where the long-id one was found, so it is tested first.
        // Otherwise a string id would be read as a long.
        return if (identity.startsWith(STRING_ID_DELIMITER, longPos)) {
            ItemIdentity.stringId(itemType, identity.substring(longPos + STRING_ID_DELIMITER.length))
        } else {
            ItemIdentity.longId(itemType, identity.substring(longPos + LONG_ID_DELIMITER.length).toLong())
        }
    }

    private fun serialize(itemId: ItemIdentity): String =
        serializeItemId(itemId, itemTypeRegistry.getOrCreateTypeId(itemId.itemType))
}
