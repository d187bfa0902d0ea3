package com.almworks.structure.gantt.assembly

import com.atlassian.annotations.PublicApi

/**
 * A consumer of the downward forest scan
 *
 * @see com.almworks.util.structures.ForestScanControl
 */
@PublicApi
interface ForestScannerAdaptor {

    /**
     * @param control a control object allowing to probe item structure and skip items from further scanning.
     * Note that a forest is likely to have nodes that are both parents of some items and children of other items, we do
     * skipping and probing for the **parent** of the current item (also known as the current parent).
     * @param row id of the current item. This would be the current parent or one of its child items.
     */
    fun acceptRow(control: ForestScanControlAdaptor, row: Long)
}
