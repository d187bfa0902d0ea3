/*
 * Renders an epoch-millisecond time as HTML for the logged-in user's date format. The visible text
 * and the span title show the date style, and the time element's datetime attribute carries the
 * ISO 8601 form.
 */
package com.almworks.jira.structure.extension.attribute

import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.opensymphony.util.TextUtils

import java.util.Date

interface ArtificialTaskDateTimeProvider {
  val timeFormatter: DateTimeFormatterFactory

  fun epochMillisToHtml(epochMillis: Long): String {
    val dateValue = Date(epochMillis)
    val formatter = timeFormatter.formatter().forLoggedInUser()
      .withStyle(DateTimeStyle.DATE)
    val displayValue = TextUtils.htmlEncode(formatter.format(dateValue))
    // Both strings are HTML-encoded before they are placed into the markup.
    val htmlTimeValue: String = TextUtils.htmlEncode(
      formatter
        .withStyle(DateTimeStyle.ISO_8601_DATE_TIME)
        .format(dateValue)
    )
    return "<span title=\"$displayValue\"><time datetime=\"${htmlTimeValue}\">$displayValue</time></span>"
  }
}
