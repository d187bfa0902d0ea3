/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.entity.property;

public interface EntityPropertyService {
    interface PropertyResult {
        com.atlassian.fugue.Option<EntityProperty> getEntityProperty();
        boolean isValid();
    }
}
