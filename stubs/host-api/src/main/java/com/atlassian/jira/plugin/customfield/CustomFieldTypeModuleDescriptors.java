/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.customfield;

import java.util.Optional;

public interface CustomFieldTypeModuleDescriptors {
    Optional<CustomFieldTypeModuleDescriptor> getCustomFieldType(String completeModuleKey);
}
