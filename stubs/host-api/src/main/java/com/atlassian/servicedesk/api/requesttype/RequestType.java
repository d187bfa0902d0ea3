/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.servicedesk.api.requesttype;

public interface RequestType {
    int getId();
    String getName();

    default String getDescription() {
    return null;
    }

    default String getHelpText() {
    return null;
    }

    default long getIssueTypeId() {
    return 0L;
    }
}
