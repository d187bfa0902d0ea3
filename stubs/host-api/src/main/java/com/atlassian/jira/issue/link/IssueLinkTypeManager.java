/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkTypeManager {
    java.util.Collection<IssueLinkType> getIssueLinkTypesByStyle(String style);
}
