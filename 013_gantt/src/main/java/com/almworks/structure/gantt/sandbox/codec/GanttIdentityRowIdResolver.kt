/*
 * Converts a GanttId to a Long row id and back again.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.storage.id.GanttId

interface GanttIdentityRowIdResolver {
    fun toRowId(ganttId: GanttId): Long
    fun fromRowId(rowId: Long): GanttId
}
