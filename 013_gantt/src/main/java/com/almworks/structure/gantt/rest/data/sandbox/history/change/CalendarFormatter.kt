/*
 * Builds calendar change text. A clear names the default calendar, a non-null value passes a
 * "{param}" placeholder, and stored values become calendar names through their id.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

import com.almworks.structure.gantt.action.data.AOChangeType

object CalendarFormatter : ParameterizedFormatter, WithTextParam {
  override fun text(ctx: ChangeFormatterContext, i18nKey: String, change: AOChange, variant: MessageVariant): String {
    val param = if (change.type == AOChangeType.CLEAR) {
      ctx.getDefaultCalendar().name
    } else if (change.value != null) {
      "{param}"
    } else null
    // The parameter stays null for a discard or a valueless update.
    return ctx.i18n.getText(getI18nKey(i18nKey, change, variant), param)
  }

  override fun getTextFromValue(value: Any, ctx: ChangeFormatterContext): String =
    ctx.getCalendarOrFallback((value as Number).toLong()).name
}
