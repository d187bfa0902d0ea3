/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.entity.property;

public interface EntityProperty {
    String getValue();
    String getKey();

    /**
     * Always null in this stub; Jira gives the owning entity's id.
     */
    default Long getEntityId() {
    return null;
    }
}
