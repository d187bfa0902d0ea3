/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.workflow.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

/** Base of the host's workflow conditions. */
public abstract class AbstractJiraCondition implements Condition {
    /** The issue the action runs on: the transient variable "issue". */
    protected Issue getIssue(Map transientVars) {
        return (Issue) transientVars.get("issue");
    }

    /** The user who runs the action: the caller of the transient variable "context", by key; null when anonymous. */
    protected ApplicationUser getCallerUser(Map transientVars, Map args) {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String key = context == null ? null : context.getCaller();
        return key == null ? null : ComponentAccessor.getUserManager().getUserByKey(key);
    }
}
