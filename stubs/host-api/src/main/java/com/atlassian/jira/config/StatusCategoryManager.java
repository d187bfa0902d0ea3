/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.category.StatusCategory;
import java.util.List;

public interface StatusCategoryManager {
    StatusCategory getStatusCategory(Long id);

    StatusCategory getStatusCategoryByKey(String key);
}
