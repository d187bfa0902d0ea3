/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.session;

/** Gives the objects (current search, filter, pager) that the host keeps in a user's web session. */
public interface SessionSearchObjectManagerFactory {
}
