/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config.properties;

/** Keys of the host's application properties. */
public final class APKeys {
    public static final String JIRA_LF_DATE_TIME = "jira.lf.date.time";
    public static final String JIRA_LF_DATE_DAY = "jira.lf.date.day";
    public static final String JIRA_LF_DATE_COMPLETE = "jira.lf.date.complete";
    public static final String JIRA_LF_DATE_DMY = "jira.lf.date.dmy";
    public static final String JIRA_DATE_PICKER_JAVA_FORMAT = "jira.date.picker.java.format";
    public static final String JIRA_DATE_TIME_PICKER_JAVA_FORMAT = "jira.date.time.picker.java.format";

    private APKeys() {
    }
}
