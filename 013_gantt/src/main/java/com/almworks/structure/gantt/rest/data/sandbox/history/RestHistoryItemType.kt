/*
 * Numeric ids that history items send as their type field.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history

enum class RestHistoryItemType(val id: Int) {
    CHANGE(1),
    MERGE(2),
    RESTORE(3),
    ROOT(4)
}
