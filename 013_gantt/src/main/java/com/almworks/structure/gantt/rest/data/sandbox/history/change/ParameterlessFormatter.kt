/*
 * Renders field changes as a fixed localized message with no argument and never supplies a
 * parameter; implementers still define getSuffix.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.rest.data.sandbox.history.Param

interface ParameterlessFormatter : Formatter {
    override fun text(
        ctx: ChangeFormatterContext,
        i18nKey: String,
        change: AOChange,
        variant: MessageVariant
    ): String {
        return ctx.i18n.getText(getI18nKey(i18nKey, change, variant))
    }

    override fun param(value: Any, ctx: ChangeFormatterContext): Param? {
        return null
    }
}
