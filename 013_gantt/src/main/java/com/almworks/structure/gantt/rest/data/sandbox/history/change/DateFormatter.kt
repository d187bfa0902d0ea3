/*
 * Formats a stored date value as text with the context's date formatter, building that lazy
 * formatter on first use.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.util.ValueFormatterUtil

object DateFormatter : ParameterizedFormatter, WithTextParam {

  override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String =
      ValueFormatterUtil.formatDate(ctx.dateTimeFormatter.value, value)
}
