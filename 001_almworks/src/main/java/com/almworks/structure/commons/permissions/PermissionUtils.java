/*
 * Static helpers that inspect permission rule lists and build a public variant of one.
 */
package com.almworks.structure.commons.permissions;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {
  private PermissionUtils() {}

  /**
   * Returns true at the first rule that is not a SetLevel with level NONE, including any
   * non-SetLevel rule; an empty list gives false.
   */
  public static boolean isShared(List<PermissionRule> permissions) {
    for (PermissionRule permission : permissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionLevel level = ((PermissionRule.SetLevel) permission).getLevel();
        if (level == PermissionLevel.NONE) {
          continue;
        }
      }
      return true;
    }
    return false;
  }

  public static boolean isPublic(List<PermissionRule> permissions) {
    if(permissions == null) {
      return false;
    }
    // Rules are applied in order and a later decisive rule overrides earlier ones: an Anyone rule
    // whose level includes VIEW sets the flag, while a NONE rule or any non-SetLevel rule clears
    // it; other SetLevel rules leave it unchanged. For example, Anyone VIEW followed by some
    // subject NONE gives false.
    boolean all = false;
    for (PermissionRule permission : permissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionRule.SetLevel sl = (PermissionRule.SetLevel) permission;
        PermissionLevel level = sl.getLevel();
        PermissionSubject subject = sl.getSubject();
        if (level != null && level.includes(PermissionLevel.VIEW) && subject instanceof PermissionSubject.Anyone) {
          all = true;
        } else if (level == PermissionLevel.NONE) {
          all = false;
        }
      } else
        all = false;
    }
    return all;
  }

  public static List<PermissionRule> makePublic(List<PermissionRule> oldPermissions) {
    List<PermissionRule> p = new ArrayList<PermissionRule>();
    // For view on anonymous
    p.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));
    // Construct additional permission rules from editing rules to make sure editing permissions stay unchanged
    for (PermissionRule permission : oldPermissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionLevel level = ((PermissionRule.SetLevel) permission).getLevel();
        // Only SetLevel rules with a serial above VIEW's are copied, as clones; rules at or below
        // VIEW and non-SetLevel rules are dropped, since the leading Anyone VIEW rule covers
        // viewing.
        if(level != null && level.getSerial() > PermissionLevel.VIEW.getSerial()) {
          p.add(permission.clone());
        }
      }
    }
    return p;
  }
}
