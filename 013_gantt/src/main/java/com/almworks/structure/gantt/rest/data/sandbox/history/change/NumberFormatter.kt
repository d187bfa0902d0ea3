/*
 * Renders numeric values as whole numbers, truncating toward zero, so 2.7 becomes "2".
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

object NumberFormatter : ParameterizedFormatter, WithTextParam {
    override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String {
        return (value as Number).toInt().toString()
    }
}
