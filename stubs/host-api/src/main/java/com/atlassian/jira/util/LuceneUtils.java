/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

public class LuceneUtils {
    public static java.util.Date stringToDate(String s) { return s == null ? null : new java.util.Date(com.atlassian.jira.lucenelegacy.NumberTools.stringToLong(s)); }
    public static com.atlassian.jira.datetime.LocalDate stringToLocalDate(String s) { return s == null ? null : new com.atlassian.jira.datetime.LocalDate(com.atlassian.jira.lucenelegacy.NumberTools.stringToLong(s)); }
}
