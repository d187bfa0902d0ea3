/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Predicate;

public interface FieldScreenRendererFactory {
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation operation);
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation operation, Predicate<? super Field> predicate);
    FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, Issue issue, IssueOperation operation, boolean onlyShownCustomFields);
    FieldScreenRenderer getFieldScreenRenderer(ApplicationUser user, Issue issue, IssueOperation operation, Predicate<? super Field> predicate);
}
