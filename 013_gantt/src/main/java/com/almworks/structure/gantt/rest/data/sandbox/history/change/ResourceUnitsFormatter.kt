/*
 * Stored units are hundredths: 150 becomes 1.5 before the context's converter formats it.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

object ResourceUnitsFormatter : ParameterizedFormatter, WithTextParam {
    override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String {
        return ctx.doubleConverter.getString((value as Number).toInt() / 100.0).toString()
    }
}
