/*
 * Formats a stored duration value as text through the context's duration helper, for use as a
 * message parameter.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.util.ValueFormatterUtil

object DurationFormatter : ParameterizedFormatter, WithTextParam {

  override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String =
      ValueFormatterUtil.formatDuration(ctx.durationHelper, value)
}
