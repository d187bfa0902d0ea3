/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

/** A plug-in's part in anonymising a user: what it holds of the user, and doing it. */
public interface UserAnonymizationHandler {
    Collection<AffectedEntity> getAffectedEntities(UserAnonymizationParameter parameter);

    ServiceResult update(UserAnonymizationParameter parameter);
}
