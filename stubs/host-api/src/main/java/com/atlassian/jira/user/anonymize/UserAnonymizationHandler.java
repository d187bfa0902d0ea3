/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

public interface UserAnonymizationHandler {
    Collection<AffectedEntity> getAffectedEntities(UserAnonymizationParameter param);
    ServiceResult update(UserAnonymizationParameter param);
}
