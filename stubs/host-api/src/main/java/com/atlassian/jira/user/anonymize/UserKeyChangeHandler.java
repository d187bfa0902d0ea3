/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

/** A plug-in's part in changing a user's key: what it holds under the old key, and moving it. */
public interface UserKeyChangeHandler {
    Collection<AffectedEntity> getAffectedEntities(UserPropertyChangeParameter parameter);

    ServiceResult update(UserPropertyChangeParameter parameter);
}
