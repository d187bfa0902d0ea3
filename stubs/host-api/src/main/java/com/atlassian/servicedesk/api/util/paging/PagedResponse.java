/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.servicedesk.api.util.paging;

public interface PagedResponse<T> {
    java.util.List<T> getResults();
}
