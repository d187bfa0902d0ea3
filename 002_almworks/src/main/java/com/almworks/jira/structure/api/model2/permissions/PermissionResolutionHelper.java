package com.almworks.jira.structure.api.model2.permissions;

import com.almworks.jira.structure.api.model2.Structure;
import com.atlassian.crowd.embedded.api.User;

/**
 * Lookups for resolving permissions on structures, project roles and groups.
 */
public interface PermissionResolutionHelper {
  Structure getStructure(Long id);

  boolean isUserInProjectRole(User user, Long projectId, Long projectRoleId);

  boolean isUserGroup(User user, String groupName);
}
