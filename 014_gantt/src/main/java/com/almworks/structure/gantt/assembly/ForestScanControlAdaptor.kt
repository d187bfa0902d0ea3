package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongList
import com.atlassian.annotations.PublicSpi

/**
 * Adaptor to access [com.almworks.util.structures.ForestScanControl].
 */
@PublicSpi
interface ForestScanControlAdaptor {

    /**
     * Current parent id.
     */
    fun getParent(): Long

    /**
     * Subtree rows of current parent.
     */
    fun getSubtreeRows(): LongList

    /**
     * Skip current branch.
     * @return the number of remaining items in skipped subtree.
     */
    fun skipSubtree(): Int
}
