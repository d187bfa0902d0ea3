/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

public interface UserKeyChangeHandler {
    Collection<AffectedEntity> getAffectedEntities(UserPropertyChangeParameter param);
    ServiceResult update(UserPropertyChangeParameter param);
}
