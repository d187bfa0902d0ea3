/*
 * Builds text keys for items and wraps strings or chains in Gantt id types.
 */
package com.almworks.structure.gantt.storage.id

import com.almworks.jira.structure.api.item.ItemIdentity

internal const val STRING_ID_DELIMITER = "//"
internal const val LONG_ID_DELIMITER = "/"

/**
 * Prefixes the id with typeId and a delimiter chosen by id kind, e.g. type 3 with long id 42 gives
 * "3/42", and a string id "x" gives "3//x".
 */
fun serializeItemId(itemId: ItemIdentity, typeId: Int): String {
    return if (itemId.isLongId) {
        "$typeId$LONG_ID_DELIMITER${itemId.longId}"
    } else {
        "$typeId$STRING_ID_DELIMITER${itemId.stringId}"
    }
}

fun weak(chain: List<String>): GanttId = WeakGanttId("a", chain)

fun strong(id: String): GanttId = StrongGanttId("a", id)
