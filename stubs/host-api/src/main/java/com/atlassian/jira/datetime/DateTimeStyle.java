/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    DATE, COMPLETE, DATE_PICKER, DATE_TIME_PICKER, ISO_8601_DATE_TIME, ISO_8601_DATE, RELATIVE, RELATIVE_WITHOUT_TIME, TIME
}
