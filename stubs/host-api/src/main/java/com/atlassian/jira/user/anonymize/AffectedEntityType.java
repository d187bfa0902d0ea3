/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

public enum AffectedEntityType { ANONYMIZE, TRANSFER_OWNERSHIP, REMOVE, MANUAL
}
