/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
  Long getId();
    String getName();
    String getInward();
    String getOutward();
    String getStyle();

    /**
     * Both flags are always false in this stub, while the host derives them from the link type's
     * style.
     */
    default boolean isSubTaskLinkType() {
    return false;
    }

    default boolean isSystemLinkType() {
    return false;
    }
}
