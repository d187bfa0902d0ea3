/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.util;

/** Maps attachment names to the icons the host shows beside them. */
public interface FileIconUtil {
}
