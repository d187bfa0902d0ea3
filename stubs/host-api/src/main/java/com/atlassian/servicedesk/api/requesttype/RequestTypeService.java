/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.servicedesk.api.requesttype;

public interface RequestTypeService {
    com.atlassian.servicedesk.api.util.paging.PagedResponse<RequestType> getRequestTypes(com.atlassian.jira.user.ApplicationUser user, RequestTypeQuery query);

    RequestTypeQuery.Builder newQueryBuilder();
}
