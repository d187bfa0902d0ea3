/*
 * Models the kinds of entries in a sandbox history, each carrying the key of the user it belongs
 * to.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.action.data.AttributeChange

sealed class HistoryItem {
    abstract val userKey: String

    class Root(override val userKey: String) : HistoryItem()
    /**
     * Keeps both directions of an edit, so it can be reapplied with redoActions or reverted with
     * undoActions.
     */
    class Change(val redoActions: List<AttributeChange>,
                 val undoActions: List<AttributeChange>,
                 override val userKey: String) : HistoryItem()

    class Merge(override val userKey: String) : HistoryItem()
    /**
     * Records a move between two history item IDs.
     */
    class Restore(val previousItemId: Int, val itemId: Int, override val userKey: String) : HistoryItem()
}
