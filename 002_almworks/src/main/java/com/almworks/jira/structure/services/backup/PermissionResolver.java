/*
 * Checks whether users, groups and permission rules taken from a backup exist in the running Jira,
 * remembering each answer by user key or group name. resolvePermissions combines the two single
 * lookups and stops at the first rule that cannot be matched.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.jira.user.util.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionResolver {
  private final UserManager myUserManager;
  /**
   * Both caches store false results too, so a missing user or group is looked up only once.
   */
  private final Map<String, Boolean> myUserKeyCache = new HashMap<>();
  private final Map<String, Boolean> myGroupNameCache = new HashMap<>();

  public PermissionResolver(UserManager userManager) {
    myUserManager = userManager;
  }

  public boolean resolveUser(String userKey) {
    Boolean found = myUserKeyCache.get(userKey);
    if (found != null) {
      return found;
    }

    //noinspection deprecation
    found = StructureUtil.getUserByKey(userKey) != null;
    myUserKeyCache.put(userKey, found);
    return found;
  }

  public boolean resolveGroup(String groupName) {
    Boolean found = myGroupNameCache.get(groupName);
    if (found != null) {
      return found;
    }
    try {
      found = myUserManager.getGroup(groupName) != null;
    } catch (Exception e) {
      found = false;
    }
    myGroupNameCache.put(groupName, found);
    return found;
  }

  /**
   * Example: [SetLevel(Anyone), SetLevel(a group that does not exist)] skips the first rule, fails
   * the group lookup on the second and returns false. A non-SetLevel rule or a project-role
   * subject fails at once.
   */
  public boolean resolvePermissions(List<PermissionRule> permissionRules) {
    for (PermissionRule permissionRule : permissionRules) {
      if (!(permissionRule instanceof PermissionRule.SetLevel))
        return false;
      PermissionSubject subject = ((PermissionRule.SetLevel) permissionRule).getSubject();
      if (subject instanceof PermissionSubject.ProjectRole)
        return false;
      if (subject instanceof PermissionSubject.Anyone)
        continue;
      if (subject instanceof PermissionSubject.JiraGroup) {
        PermissionSubject.JiraGroup group = (PermissionSubject.JiraGroup) subject;
        if (resolveGroup(group.getGroupName()))
          continue;
      } else if (subject instanceof PermissionSubject.JiraUser) {
        PermissionSubject.JiraUser user = (PermissionSubject.JiraUser) subject;
        if (resolveUser(user.getUserKey()))
          continue;
      }
      // Reached by a group or user that did not resolve, and by any subject kind not handled
      // above.
      return false;
    }
    return true;
  }
}
