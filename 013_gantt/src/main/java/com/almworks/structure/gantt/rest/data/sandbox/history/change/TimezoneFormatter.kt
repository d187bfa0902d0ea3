/*
 * Shows a time zone value by passing its string form to the context's timezone formatter.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

object TimezoneFormatter : ParameterizedFormatter, WithTextParam {
    override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String {
        return ctx.timezoneFormatter.format(value.toString())
    }
}
