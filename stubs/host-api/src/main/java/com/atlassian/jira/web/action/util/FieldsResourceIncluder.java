/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.action.util;

/** Includes the web resources that field editors need in the page being rendered. */
public interface FieldsResourceIncluder {
    void includeFieldResourcesForCurrentUser();
}
