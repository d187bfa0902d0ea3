package com.almworks.structure.gantt.storage.index

import com.almworks.integers.wrappers.LongIntHppcOpenHashMap
import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.structure.gantt.storage.ForestIndex
import com.almworks.structure.gantt.storage.ForestIndexImpl
import com.atlassian.fugue.Either
import java.util.function.Supplier

/**
 * The positions of a forest's rows, built on the first call: from the given forest (left) or from
 * the latest forest of the source (right), read then.
 */
class ForestIndexSupplier(private val forest: Either<Forest, ForestSource>) : Supplier<ForestIndex> {
    /**
     * The forest is read once, on the first get (synchronized by default in Kotlin's lazy). Later
     * changes to the source are not seen by this supplier.
     */
    private val index: ForestIndex by lazy {
        val rows = if (forest.isLeft) forest.left().get() else forest.right().get().latest.forest
        // The map is sized for the row count up front.
        val positions = LongIntHppcOpenHashMap.createForAdd(rows.size())
        for (i in 0 until rows.size()) {
            positions.put(rows.getRow(i), i)
        }
        ForestIndexImpl(positions, rows)
    }

    override fun get(): ForestIndex = index
}
