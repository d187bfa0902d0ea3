/*
 * Service-provider view of a Gantt forest: row ids, parent-children visiting, row lookup and
 * downward scanning.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongList
import com.atlassian.annotations.PublicSpi

/**
 * Adaptor for accessing [com.almworks.structure.gantt.forest.GanttForest]
 */
@PublicSpi
interface ForestAdaptor {

    val rowIds: LongList

    fun visitParentChildrenUpwards(visitor: (parent: Long, children: LongList) -> Boolean)

    fun containsRow(row: Long): Boolean

    fun scanDownwards(scanner: ForestScannerAdaptor)
}
