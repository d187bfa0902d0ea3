/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;

import java.util.Collection;
import java.util.List;

public interface PrioritySchemeManager {
    List<String> getOptions(IssueContext issueContext);

    List<String> getOptions(FieldConfig fieldConfig);

    FieldConfigScheme getScheme(Project project);

    FieldConfig getFieldConfigForDefaultMapping(FieldConfigScheme priorityScheme);

    List<Priority> getPrioritiesFromIds(Collection<String> priorityIds);
}
