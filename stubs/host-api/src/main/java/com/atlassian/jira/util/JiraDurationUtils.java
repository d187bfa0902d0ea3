/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public interface JiraDurationUtils {
    Long parseDuration(String durationStr, java.util.Locale locale) throws com.atlassian.core.util.InvalidDurationException;
    String getShortFormattedDuration(Long duration, java.util.Locale locale);

    String getFormattedDuration(Long duration, java.util.Locale locale);
}
