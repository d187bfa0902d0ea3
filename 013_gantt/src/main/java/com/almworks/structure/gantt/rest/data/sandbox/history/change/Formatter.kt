/*
 * Renders a field change as a localized message plus an optional parameter, building the message
 * key from the field, the variant and a suffix.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.rest.data.sandbox.history.Param

interface Formatter {
    fun text(
        ctx: ChangeFormatterContext,
        i18nKey: String,
        change: AOChange,
        variant: MessageVariant = MessageVariant.POST_CHANGE
    ): String
    fun param(
        value: Any,
        ctx: ChangeFormatterContext
    ): Param?

    fun getSuffix(change: AOChange): String
    /**
     * Key parts are joined in this order: prefix, field fragment, variant key, suffix.
     */
    fun getI18nKey(i18nKey: String, change: AOChange, variant: MessageVariant): String {
        return "$I18N_PREFIX.+$i18nKey${variant.key}${getSuffix(change)}"
    }
}
