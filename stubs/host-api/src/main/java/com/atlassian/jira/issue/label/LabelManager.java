/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.label;

import java.util.Set;

public interface LabelManager {
    Set<Label> getLabels(Long issueId);
    Set<String> getSuggestedLabels(com.atlassian.jira.user.ApplicationUser user, Long issueId, String token);
    Set<String> getSuggestedLabels(com.atlassian.jira.user.ApplicationUser user, Long issueId, Long customFieldId, String token);
}
