/*
 * Tells whether a rule list contains an apply-structure rule; PermissionCalculator uses this to
 * choose which statistics counter to bump.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.util.La;

import java.util.List;

public class PermissionUtil {
  private static final La<PermissionRule, Boolean> IS_APPLY_RULE = new La<PermissionRule, Boolean>() {
    @Override
    public Boolean la(PermissionRule rule) {
      return rule instanceof PermissionRule.ApplyStructure;
    }
  };

  public static boolean hasApplyRule(List<PermissionRule> permissions) {
    return IS_APPLY_RULE.find(permissions, true) != null;
  }

}
