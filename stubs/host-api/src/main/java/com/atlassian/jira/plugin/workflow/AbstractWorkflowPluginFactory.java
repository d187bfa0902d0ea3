/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.HashMap;
import java.util.Map;

/** Picks the parameter maker by the template's name: input, edit (input-parameters / edit-parameters) or view. */
public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {
    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        if (JiraWorkflowPluginConstants.RESOURCE_NAME_INPUT_PARAMETERS.equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if (JiraWorkflowPluginConstants.RESOURCE_NAME_EDIT_PARAMETERS.equals(resourceName)) {
            getVelocityParamsForInput(params);
            getVelocityParamsForEdit(params, descriptor);
        } else if (JiraWorkflowPluginConstants.RESOURCE_NAME_VIEW.equals(resourceName)) {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    /** The one value of a form parameter (a form gives each parameter as an array of texts). */
    protected String extractSingleParam(Map<String, Object> params, String paramName) {
        Object value = params.get(paramName);
        if (value == null) throw new IllegalArgumentException("Cannot find expected argument '" + paramName + "' in parameters.");
        return value instanceof String[] ? ((String[]) value)[0] : value.toString();
    }

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);
}
