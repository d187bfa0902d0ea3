/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.webfragment;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkSection;
import com.atlassian.jira.user.ApplicationUser;

public interface SimpleLinkManager {
    java.util.List<SimpleLinkSection> getSectionsForLocation(String location, ApplicationUser user, JiraHelper helper);
    java.util.List<SimpleLink> getLinksForSectionIgnoreConditions(String section, ApplicationUser user, JiraHelper helper);
}
