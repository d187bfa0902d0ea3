/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.workflow;

/** The factory of a workflow condition module. */
public interface WorkflowPluginConditionFactory extends WorkflowPluginFactory {
}
