/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.velocity;

import java.text.NumberFormat;
import java.util.Locale;

/** Formats numbers for templates in a locale. */
public class NumberTool {
    private final Locale myLocale;

    public NumberTool(Locale locale) {
        myLocale = locale;
    }

    public String format(Object number) {
        if (!(number instanceof Number)) return number == null ? null : number.toString();
        return NumberFormat.getNumberInstance(myLocale).format(number);
    }

    public Locale getLocale() {
        return myLocale;
    }
}
