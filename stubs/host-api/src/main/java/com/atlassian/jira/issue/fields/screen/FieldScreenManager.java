/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public interface FieldScreenManager {
    Collection<FieldScreen> getFieldScreens();
    FieldScreen getFieldScreen(Long id);
}
