/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public interface Priority extends IssueConstant {
    /** The URL of the priority's SVG icon (the stand-in keeps one icon URL a constant: that one). */
    default String getSvgIconUrl() {
    return getIconUrl();
    }
}
