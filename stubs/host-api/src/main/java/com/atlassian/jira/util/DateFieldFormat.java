/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Date;

/** Dates as the date picker shows and reads them. */
public interface DateFieldFormat {
    String formatDatePicker(Date date);
    Date parseDatePicker(String text);
    boolean isParseable(String text);

    String format(Date date);
}
