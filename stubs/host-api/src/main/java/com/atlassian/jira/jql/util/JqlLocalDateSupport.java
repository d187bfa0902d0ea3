/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.util;

public interface JqlLocalDateSupport {
    java.util.Date convertToDate(com.atlassian.jira.datetime.LocalDate localDate);
}
