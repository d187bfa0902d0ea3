/*
 * Translates Structure update events into Gantt-specific updates. Forest updates become Full or
 * Incremental Gantt forest updates. Item updates become Gantt item updates, from which the changed
 * baselines of one gantt can be picked. Attribute subscription updates become sets of changed row
 * ids. Each converter keeps the full or incremental kind of its source.
 */
@file:JvmName("GanttUpdateUtilKt")

package com.almworks.structure.gantt.forest

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.integers.LongSizedIterable
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.LoadedValue
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate
import com.almworks.jira.structure.api.forest.VersionedForestUpdate
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.item.ItemVersionUpdate
import com.almworks.structure.gantt.util.parseBaselineId
import java.util.function.BiConsumer
import java.util.function.LongFunction

/**
 * Convert Structure versioned forest update to corresponding Structure Gantt forest update
 * @param previousForest is required if [isFull] of [VersionedForestUpdate] returns *false*
 */
fun VersionedForestUpdate.toGanttForestUpdate(previousForest: Forest?, ganttForestProvider: GanttForestProvider): GanttForestUpdate {
    // Both branches convert the latest forest, so full and incremental updates each carry the
    // current Gantt forest.
    val forest = ganttForestProvider.createGanttForest(this.latest.forest)
    return if (isFull) {
        GanttForestUpdate.Full(forest)
    } else {
        // Incremental updates need the previous forest to build the old Gantt forest, so a null
        // previousForest throws here.
        val oldForest = ganttForestProvider.createGanttForest(previousForest!!)
        val updates = this.asIncremental().updates
        GanttForestUpdate.Incremental(forest, oldForest, updates)
    }
}

fun ItemVersionUpdate.toGanttItemUpdate(): GanttItemUpdate {
    return if (this.isFull) {
        GanttItemUpdate.Full
    } else {
        val affectedItems = this.affectedItems
        GanttItemUpdate.Incremental(affectedItems)
    }
}

/**
 * A full update returns an empty set rather than every baseline, so callers get no baseline ids
 * from it.
 */
fun GanttItemUpdate.updatedBaselines(ganttId: Long): Set<Long> {
    return when (this) {
        is GanttItemUpdate.Full -> emptySet()
        is GanttItemUpdate.Incremental -> affectedItems
                .asSequence()
                .filter { it.itemType == "com.almworks.structure.gantt:baseline" }
                .mapNotNull {
                    // Items with no string id are dropped. The id is parsed into a baseline id and
                    // the id of its gantt, and only baselines whose gantt matches ganttId are
                    // kept.
                    val (baselineId, baselineGanttId) = parseBaselineId(it.stringId ?: return@mapNotNull null)
                    if (baselineGanttId == ganttId) baselineId else null
                }
                .toSet()
    }
}

fun AttributeSubscriptionUpdate?.toGanttAttributeUpdate(): GanttAttributeUpdate {
    return when {
        // A missing subscription update counts as an incremental update with no changed rows, not
        // as a full refresh.
        this == null -> GanttAttributeUpdate.Incremental(LongSet.EMPTY)
        this.isFull -> GanttAttributeUpdate.Full
        else -> {
            val changedRows = LongOpenHashSet()
            // The values are ignored; only the changed row ids are collected, and
            // duplicates across columns collapse in the set.
            val changedColumnsConsumer = BiConsumer<LongSizedIterable, LongFunction<LoadedValue<*>>> { rows, _ -> changedRows.addAll(rows) }
            this.values.consume { changedColumnsConsumer }
            GanttAttributeUpdate.Incremental(changedRows)
        }
    }
}
