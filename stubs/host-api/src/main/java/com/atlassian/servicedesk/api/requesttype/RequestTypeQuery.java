/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.servicedesk.api.requesttype;

public interface RequestTypeQuery {
    interface Builder {
        Builder issue(Long issueId);

        /** Only the request type of this id. */
        Builder requestType(Integer requestTypeId);

        RequestTypeQuery build();
    }
}
