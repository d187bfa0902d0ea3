/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.component.jql;

import java.util.Locale;

public interface AutoCompleteJsonGenerator {
    String getVisibleFieldNamesJson(com.atlassian.jira.user.ApplicationUser user, Locale locale);
    String getVisibleFunctionNamesJson(com.atlassian.jira.user.ApplicationUser user, Locale locale);
    String getJqlReservedWordsJson();
}
