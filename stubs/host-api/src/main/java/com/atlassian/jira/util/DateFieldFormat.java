/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Date;

/**
 * Formats and parses the dates of date fields (no time of day) for the current user.
 */
public interface DateFieldFormat {
  /** The date as shown to the user. */
  String format(Date date);

  /** The date in the form the date picker (and issue input) takes. */
  String formatDatePicker(Date date);

  /** @throws IllegalArgumentException if the text is no date in the date picker's form */
  Date parseDatePicker(String text) throws IllegalArgumentException;
    boolean isParseable(String text);
}
