/*
 * For formatters whose parameter is plain text: implementers supply only getTextFromValue, and
 * param wraps its result in a TextParam.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.rest.data.sandbox.history.Param

interface WithTextParam : Formatter {
    fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String
    override fun param(value: Any, ctx: ChangeFormatterContext): Param.TextParam {
        return Param.TextParam(getTextFromValue(value, ctx))
    }
}
