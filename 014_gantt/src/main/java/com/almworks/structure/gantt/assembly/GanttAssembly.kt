package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongList
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.HidingReason
import com.almworks.structure.gantt.storage.id.GanttId
import java.util.EnumMap

/**
 * The rows of a Gantt chart as the chart sees them: the bar type of each row, the gantt item it shows,
 * the group row it belongs to, and the rows kept off the chart.
 */
interface GanttAssembly {
    /** The bar type of the row, or null for a row that is not in the chart. */
    fun getType(rowId: Long): BarType?

    /** The gantt item the row shows, or null if it shows none. */
    fun getIdentity(rowId: Long): GanttId?

    /** The row of the group bar that the row belongs to; 0 if it belongs to none. */
    fun getGroup(rowId: Long): Long

    /** Whether the user may change the row's bar type (its type resolution is changeable). */
    fun isTypeEditable(rowId: Long): Boolean

    /** Whether the row is hidden from the chart (its item is not visible to the chart's owner). */
    fun isHidden(rowId: Long): Boolean

    /** Every row that shows the gantt item (an item may stand in several rows); empty if none does. */
    fun getRowIds(ganttId: GanttId): LongList

    /** The rows left off the chart, by the reason. */
    fun getHiddenBars(): EnumMap<HidingReason, Collection<Long>>
}
