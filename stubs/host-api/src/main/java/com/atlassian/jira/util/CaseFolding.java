/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.Locale;

public final class CaseFolding {
    private CaseFolding() {
    }

    /** The string folded for comparing without case: upper, then lower, in the locale. */
    public static String foldString(String s, Locale locale) {
        return s == null ? null : s.toUpperCase(locale).toLowerCase(locale);
    }
}
