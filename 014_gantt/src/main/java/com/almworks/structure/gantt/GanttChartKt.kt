/*
 * Groups the rows of visible bars by each resource assigned to them and creates a new list the
 * first time a resource is seen. Hidden bars are never considered.
 */
@file:JvmName("GanttChartKt")

package com.almworks.structure.gantt

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.WritableLongList
import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicApi

import java.util.HashMap

@PublicApi
fun GanttChart.getResourceOccupation(): Map<ItemIdentity, LongList> {
    val resourceDistribution = HashMap<ItemIdentity, WritableLongList>()
    for (ganttBar in bars) {
        ganttBar.resourceAssignment?.let {
            for (resourceItemId in it.keys) {
                // Skipping null keys lets the map keep non-null ItemIdentity keys.
                if (resourceItemId == null) continue
                val rows = resourceDistribution.computeIfAbsent(resourceItemId, { LongArray() })
                // A bar assigned to resources A and B adds its row to both lists, in bar order,
                // without removing duplicates.
                rows.add(ganttBar.rowId)
            }
        }
    }
    return resourceDistribution

}
