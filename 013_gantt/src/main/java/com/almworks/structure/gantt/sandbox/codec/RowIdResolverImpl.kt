/*
 * Maps a GanttId to a row of the gantt forest and a row id back to a GanttId. The forward path
 * goes through the item identity from GanttItemIdResolver. The reverse path calls the resolver
 * alone.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.gantt.forest.GanttForest
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

class RowIdResolverImpl(
    val ganttForest: GanttForest,
    val itemIdResolver: GanttItemIdResolver
) : GanttIdentityRowIdResolver {
    override fun toRowId(ganttId: GanttId): Long {
        val itemIdentity: ItemIdentity = itemIdResolver.fromGanttItem(ganttId)
        // When the item sits in several rows, the first row from findRows is used; when it sits in
        // none, AbsentGanttIdException is thrown rather than null returned.
        return ganttForest.findRows(itemIdentity).seq().toList().firstOrNull()?.toLong()
            ?: throw AbsentGanttIdException(ganttId)
    }

    override fun fromRowId(rowId: Long): GanttId {
        // ganttForest is not consulted here.
        val id = itemIdResolver.toGanttItem(rowId)
        return id
    }
}
