/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

public interface ColumnLayoutManager {
    ColumnLayout getColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException;
    ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest searchRequest) throws ColumnLayoutStorageException;
}
