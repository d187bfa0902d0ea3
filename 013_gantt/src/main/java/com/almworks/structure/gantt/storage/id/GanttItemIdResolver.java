/*
 * Maps row ids to gantt ids, and gantt ids back to item identities. The string overload runs
 * GanttId.parse first, so malformed text throws before the abstract lookup is reached.
 */
package com.almworks.structure.gantt.storage.id;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.storage.RowItemIdMappingCallback;

import org.jetbrains.annotations.NotNull;

public interface GanttItemIdResolver {
    @NotNull
    GanttId toGanttItem(long rowId);

    ItemIdentity fromGanttItem(GanttId itemId);

    default ItemIdentity fromGanttItem(String ganttId) {
        return fromGanttItem(GanttId.parse(ganttId));
    }

    default void forAllItems(LongIterable rows, RowItemIdMappingCallback callback) {
        // Resolves each row separately, in iteration order, and hands every row and id pair to the
        // callback without collecting anything.
        for (LongIterator it : rows) {
            final long rowId = it.value();
            final GanttId itemId = toGanttItem(rowId);
            callback.onMapping(rowId, itemId);
        }
    }
}
