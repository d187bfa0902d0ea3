/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.HashMap;
import java.util.Map;

public final class CustomFieldUtils {
    private CustomFieldUtils() {
    }

    /** The name of the display parameter that asks for the projects a field's options need. */
    public static String getParamKeyRequireProjectIds() {
        return "requireProjectIds";
    }

    /** The template parameters of a custom field's view or edit. */
    public static Map<String, Object> buildParams(CustomField field, FieldConfig config, Issue issue, FieldLayoutItem fieldLayoutItem,
        Object value, Map customFieldValuesHolder, OperationContext action, Map displayParameters)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("customField", field);
        params.put("fieldLayoutItem", fieldLayoutItem);
        params.put("issue", issue);
        params.put("config", config);
        params.put("value", value);
        params.put("customFieldParams", customFieldValuesHolder);
        params.put("action", action);
        params.put("displayParameters", displayParameters);
        params.put("readonly", displayParameters != null && Boolean.TRUE.equals(displayParameters.get("readonly")));
        return params;
    }
}
