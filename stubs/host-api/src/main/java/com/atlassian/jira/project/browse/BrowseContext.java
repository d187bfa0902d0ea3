/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;

/** A project page being browsed. */
public interface BrowseContext {
    Project getProject();
    ApplicationUser getUser();
    Map<String, Object> createParameterMap();
}
