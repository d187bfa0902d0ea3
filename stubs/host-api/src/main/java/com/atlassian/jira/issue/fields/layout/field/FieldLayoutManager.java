/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;

public interface FieldLayoutManager {
    FieldLayout getFieldLayout(Project project, String issueTypeId);
    FieldLayout getFieldLayout(Long projectId, String issueTypeId);
    /** The default field layout: the one of no project and issue type. */
    default FieldLayout getFieldLayout() {
        return getFieldLayout((Long) null, null);
    }
}
