/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public class LuceneUtils {
    public static java.util.Date stringToDate(String s) { return s == null ? null : new java.util.Date(com.atlassian.jira.lucenelegacy.NumberTools.stringToLong(s)); }
    public static java.time.LocalDate stringToLocalDate(String s) { return s == null ? null : java.time.LocalDate.ofEpochDay(com.atlassian.jira.lucenelegacy.NumberTools.stringToLong(s)); }
}
