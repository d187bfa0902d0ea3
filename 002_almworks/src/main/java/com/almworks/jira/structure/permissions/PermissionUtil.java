/*
 * Checks whether a possibly null list of permission rules holds any rule of the ApplyStructure
 * kind.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.permissions.PermissionRule;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PermissionUtil {
  public static boolean hasApplyRule(@Nullable List<PermissionRule> permissions) {
    // A null list counts as having no apply rule.
    if (permissions == null) return false;
    for (PermissionRule rule : permissions) {
      if (rule instanceof PermissionRule.ApplyStructure) return true;
    }
    return false;
  }
}
