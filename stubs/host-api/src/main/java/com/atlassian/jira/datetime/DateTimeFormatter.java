/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter {
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);

    DateTimeFormatter forUser(com.atlassian.jira.user.ApplicationUser user);

    DateTimeFormatter withLocale(java.util.Locale locale);

    DateTimeFormatter withSystemZone();

    /**
     * Always null in this stub; Jira parses the text or throws.
     */
    default java.util.Date parse(String text) {
    return null;
    }
}
