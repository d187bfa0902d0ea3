/*
 * Builds message text for fields whose values are shown through a separate parameter, choosing a
 * discard, cleared or plain message.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.action.data.AOChangeType

interface ParameterizedFormatter : Formatter {
    override fun text(
        ctx: ChangeFormatterContext,
        i18nKey: String,
        change: AOChange,
        variant: MessageVariant
    ): String {
        val i18nKey = getI18nKey(i18nKey, change, variant)
        // With a value, the placeholder token is passed as the message argument; without one, null
        // is passed.
        return ctx.i18n.getText(i18nKey, change.value?.let { PARAM_PLACEHOLDER })
    }

    override fun getSuffix(change: AOChange): String {
        return getSuffix(change, { it == null })
    }

    /**
     * Discard is checked first, so a discarded change with a null value still gets ".discard", not
     * ".cleared".
     */
    fun getSuffix(change: AOChange, emptyPredicate: (Any?) -> Boolean): String {
        return when {
            change.type == AOChangeType.DISCARD -> ".discard"
            emptyPredicate(change.value) -> ".cleared"
            else -> ""
        }
    }
}
