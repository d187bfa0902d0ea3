/*
 * Pairs rows info with a reason; construction fails unless the reason is present exactly when the
 * rows info is full.
 */
package com.almworks.structure.gantt

data class RowsInfoWithReason(val rowsInfo: RowsInfo, val reason: FullRowsInfoReason?) {
    val isFull: Boolean get() = rowsInfo.isFull

    init {
        require(rowsInfo.isFull xor (reason == null))
    }
}
