/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

/** What happens to an entity that names the user: anonymised, removed, or handed to another owner. */
public enum AffectedEntityType {
    ANONYMIZE, REMOVE, TRANSFER_OWNERSHIP
}
