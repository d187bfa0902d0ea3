/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.workflow;

public final class JiraWorkflowPluginConstants {
    public static final String RESOURCE_TYPE_VELOCITY = "velocity";
    public static final String RESOURCE_NAME_VIEW = "view";
    public static final String RESOURCE_NAME_INPUT_PARAMETERS = "input-parameters";
    public static final String RESOURCE_NAME_EDIT_PARAMETERS = "edit-parameters";

    private JiraWorkflowPluginConstants() {
    }
}
