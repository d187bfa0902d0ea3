/*
 * Fetches the structure with id 1 or, if fetching throws StructureException, builds it from a bean
 * and saves it through ManagerBackedStructure. The bean gets localized name and description text
 * and a fixed id of 1. It also gets permission rules derived from the groups that
 * GlobalPermissionManager returns for two permission numbers. Every user gets VIEW, groups from
 * one list get EDIT, and groups from the other get ADMIN.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.ManagerBackedStructure;
import com.almworks.jira.structure.services.StructureBean;
import com.atlassian.jira.security.GlobalPermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GlobalStructureCreator {
  @NotNull
  public static Structure getOrCreateGlobalStructure(StructureManager sm, GlobalPermissionManager pm)
    throws StructureException
  {
    // Any StructureException from the lookup is treated as "not there yet". Errors from the
    // create-and-save path propagate to the caller.
    try {
      return sm.getStructure(1L, null, null, true);
    } catch (StructureException e) {
      StructureBean global = createGlobalStructureBean(pm);
      Structure structure = ManagerBackedStructure.createNew(sm, global);
      return structure.saveChanges(null, true);
    }
  }

  /**
   * Returns an unsaved bean. The caller must persist it, as getOrCreateGlobalStructure does
   * through saveChanges.
   */
  public static StructureBean createGlobalStructureBean(GlobalPermissionManager pm) {
    StructureBean global = new StructureBean();
    global.setId(1L);
    global.setName(Util.getTextInJiraDefaultLocale("s.global-structure.name"));
    global.setDescription(Util.getTextInJiraDefaultLocale("s.global-structure.description"));
    global.setEditRequiresParentIssuePermission(true);
    global.setPermissions(createDefaultPermissions(pm));
    return global;
  }

  private static List<PermissionRule> createDefaultPermissions(GlobalPermissionManager pm) {
    // Rules are appended in a fixed order: the view rule first, then the edit rules, then the
    // admin rules. A group returned by both lookups therefore gets an EDIT rule followed by an
    // ADMIN rule.
    List<PermissionRule> rules = new ArrayList<PermissionRule>();

    // anyone can view
    rules.add(new PermissionRule.SetLevel(new PermissionSubject.Anyone(), PermissionLevel.VIEW));

    // groups with global permission 1 can edit
    @SuppressWarnings("unchecked") Collection<String> browseGroups = pm.getGroupNames(1);
    for (String group : browseGroups) {
      rules.add(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup(group), PermissionLevel.EDIT));
    }

    // groups with global permission 0 can admin
    @SuppressWarnings("unchecked") Collection<String> adminGroups = pm.getGroupNames(0);
    for (String group : adminGroups) {
      rules.add(new PermissionRule.SetLevel(new PermissionSubject.JiraGroup(group), PermissionLevel.ADMIN));
    }

    return rules;
  }
}
