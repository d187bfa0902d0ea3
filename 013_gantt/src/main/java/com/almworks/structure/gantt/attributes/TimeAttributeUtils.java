/*
 * Renders a timestamp as an HTML fragment: localized text, repeated as the hover title, inside a
 * time element whose datetime attribute holds the ISO 8601 form.
 */
package com.almworks.structure.gantt.attributes;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.opensymphony.util.TextUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class TimeAttributeUtils {
  @NotNull
  public static String formatTimeHtml(long time, boolean dateOnly, @NotNull DateTimeFormatter formatter) {
    Date date = new Date(time);
    DateTimeFormatter localFormatter = formatter.withStyle(dateOnly ? DateTimeStyle.DATE : DateTimeStyle.COMPLETE);
    // Both strings are HTML-escaped because they go into attribute values and element text.
    String localTime = TextUtils.htmlEncode(localFormatter.format(date));
    String isoTime = TextUtils.htmlEncode(formatter.withStyle(DateTimeStyle.ISO_8601_DATE_TIME).format(date));
    return String.format("<span title=\"%s\"><time datetime=\"%s\">%s</time></span>", localTime, isoTime, localTime);
  }

  private TimeAttributeUtils() {
  }
}
