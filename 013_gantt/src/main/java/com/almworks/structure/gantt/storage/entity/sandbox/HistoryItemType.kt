/*
 * Lists the kinds of history items, each with a fixed integer id.
 */
package com.almworks.structure.gantt.storage.entity.sandbox

enum class HistoryItemType(val id: Int) {
    CHANGE(1),
    MERGE(2),
    RESTORE(3),
    ROOT(4)
}
