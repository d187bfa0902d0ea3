/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;

public interface CustomFieldTypeModuleDescriptor extends ModuleDescriptor<CustomFieldType> {
    ResourceDescriptor getResourceDescriptor(String type, String name);

    boolean isViewTemplateExists();

    boolean isColumnViewTemplateExists();

    String getHtml(String resourceName, java.util.Map<String, ?> params);
}
