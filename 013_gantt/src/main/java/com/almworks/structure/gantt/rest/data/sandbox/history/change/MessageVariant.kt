/*
 * Message variants; each key is appended to the field fragment, and it is empty for post-change.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

enum class MessageVariant(val key: String) {
    POST_CHANGE(""),
    PRE_CHANGE(".pre")
}
