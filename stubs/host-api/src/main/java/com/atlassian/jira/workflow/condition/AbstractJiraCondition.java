/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.workflow.condition;

import com.opensymphony.workflow.Condition;

/** Base of the host's workflow conditions. */
public abstract class AbstractJiraCondition implements Condition {
}
