/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.workflow;

/** The factory of a workflow validator module. */
public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
