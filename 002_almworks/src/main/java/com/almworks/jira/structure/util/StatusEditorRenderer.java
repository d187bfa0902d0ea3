/*
 * Builds the HTML for a status drop-down with one option per status in the collection's order.
 * Each option carries the status category's color name, and the current status is marked as
 * selected.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public class StatusEditorRenderer {
  private static final String OPTION_TEMPLATE = "<option value=\"%s\" status-color=\"%s\" %s>%s</option>";

  public static String renderHtml(Status currentStatus, Collection<Status> statuses) {
    final StringBuilder options = new StringBuilder();
    statuses.forEach(status -> {
      final SimpleStatus simpleStatus = status.getSimpleStatus();
      // Statuses are matched by id. A null current status leaves no option selected.
      final boolean isCurrentStatus = currentStatus != null && simpleStatus.getId().equals(currentStatus.getId());
      options.append(option(simpleStatus, isCurrentStatus)).append("\n");
    });
    return String.format("<select class=\"s-issue-status-editor\" name=\"status\">%s</select>", options);
  }

  private static String option(final SimpleStatus status, final boolean isCurrentStatus) {
    final String colorName = status.getStatusCategory().getColorName();
    String selected = isCurrentStatus ? "selected" : "";
    // The status name is HTML-encoded before insertion. The id and color name are inserted as
    // given.
    return String.format(OPTION_TEMPLATE, status.getId(), colorName, selected, Util.htmlEncode(status.getName()));
  }
}
