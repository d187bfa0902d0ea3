/*
 * Works out the access level a user has to a structure or a view, and answers simple yes/no
 * questions by passing them to the configuration. A level is decided in this order: a global
 * administrator gets ADMIN; a user for whom structures are unavailable gets NONE; the owner gets
 * ADMIN. Otherwise the rule list is walked in order, and each matching rule replaces the running
 * level. Apply rules bring in another structure's rules recursively, and a shared stack of ids
 * stops the walk at cycles. For structures, statistics record whether apply rules changed the
 * result, which means the rules are evaluated a second time with apply rules skipped.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.services2g.ImmutableStructureBean;
import com.almworks.jira.structure.services2g.PermissionsStructureAccessor;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionCalculator {
  private static final Logger logger = LoggerFactory.getLogger(PermissionCalculator.class);

  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final PermissionManager myPermissionManager;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final StructureConfiguration myConfiguration;
  /**
   * Not final: filled lazily by getStatisticsManager and stays null while the lookup fails.
   */
  private StructureStatisticsManager myStatisticsManager;

  public PermissionCalculator(GroupManager groupManager, ProjectManager projectManager, ProjectRoleManager projectRoleManager, PermissionManager permissionManager, GlobalPermissionManager globalPermissionManager, StructureConfiguration configuration) {
    myGroupManager = groupManager;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = globalPermissionManager;
    myConfiguration = configuration;
  }

  @NotNull
  public PermissionLevel getViewPermission(StructureViewBean view, ApplicationUser user) {
    if (view == null)
      return PermissionLevel.NONE;
    if (isAdmin(user))
      return PermissionLevel.ADMIN;
    if (!isStructureAvailable(user))
      return PermissionLevel.NONE;
    PermissionSubject owner = view.getOwner();
    if (owner != null && user != null && userMatches(user, owner))
      return PermissionLevel.ADMIN;
    // Bean and accessor are null here, so any apply-structure rule in a view's list leaves the
    // running level unchanged.
    PermissionLevel r = applyPermissions(view.getPermissions(), user, null, null, null, PermissionLevel.NONE, false);
    // Falls back to NONE if the rule walk yields null.
    return r == null ? PermissionLevel.NONE : r;
  }

  public PermissionLevel getPermission(ImmutableStructureBean structure, ApplicationUser user, @NotNull PermissionsStructureAccessor accessor) {
    if (structure == null)
      return PermissionLevel.NONE;
    if (isAdmin(user))
      return PermissionLevel.ADMIN;
    if (!isStructureAvailable(user))
      return PermissionLevel.NONE;
    // This is the level that is returned; the statistics step afterwards may evaluate the rules a
    // second time but does not change it.
    PermissionLevel actualLevel = getPermission0(structure, user, accessor, false);

    recordApplyRuleStats(structure, user, accessor, actualLevel);

    return actualLevel;
  }

  /**
   * Only counts if a statistics manager can be found. When the rules contain an apply rule, the
   * level is recomputed with apply rules skipped at the top level. If that differs from the real
   * level, a counter keyed by both levels is bumped and the user is recorded. For example, ADMIN
   * gained only through an applied structure against NONE without it appends ADMIN and then NONE
   * to the key.
   */
  private void recordApplyRuleStats(ImmutableStructureBean structure, ApplicationUser user, @NotNull PermissionsStructureAccessor accessor, PermissionLevel actualLevel) {
    StructureStatisticsManager statisticsManager = getStatisticsManager();
    if (statisticsManager != null) {
      if (PermissionUtil.hasApplyRule(structure.getPermissions())) {
        statisticsManager.addTotalCountAsync("calcPermissionWithApplyRule");
        PermissionLevel levelWithoutApply = getPermission0(structure, user, accessor, true);
        if (levelWithoutApply != actualLevel) {
          statisticsManager.addTotalCountAsync("calcPermissionWithApplyRuleThatMatters");
          statisticsManager.addTotalCountAsync("calcPermissionWithApplyRuleThatMatters." + actualLevel + "." + levelWithoutApply);
          statisticsManager.recordAsync(System.currentTimeMillis(), "usersAffectedByApplyRule", user, null);
        }
      } else {
        statisticsManager.addTotalCountAsync("calcPermissionWithoutApplyRule");
      }
    }
  }

  /**
   * Looks up enabled plugin modules of this class and caches the result only when exactly one is
   * found. With zero or several it returns null, and the next call looks again.
   */
  private StructureStatisticsManager getStatisticsManager() {
    StructureStatisticsManager sm = myStatisticsManager;
    if (sm != null) {
      return sm;
    }
    List<StructureStatisticsManager> list = ComponentAccessor.getPluginAccessor().getEnabledModulesByClass(StructureStatisticsManager.class);
    if (list != null && list.size() == 1) {
      sm = list.get(0);
      myStatisticsManager = sm;
    }
    return sm;
  }

  @NotNull
  private PermissionLevel getPermission0(ImmutableStructureBean structure, ApplicationUser user, PermissionsStructureAccessor accessor, boolean skipApplyRules) {
    PermissionSubject owner = structure.getOwner();
    if (owner != null && userMatches(user, owner))
      return PermissionLevel.ADMIN;
    PermissionLevel r = applyStructurePermissions(structure, user, null, accessor, PermissionLevel.NONE, skipApplyRules);
    return r == null ? PermissionLevel.NONE : r;
  }

  public boolean isStructureAvailable(ApplicationUser user) {
    return myConfiguration.isStructureAvailable(user);
  }

  public boolean isStructureCreationAllowed(ApplicationUser user) {
    return myConfiguration.isStructureCreationAllowed(user);
  }

  public boolean isSynchronizersConfigureAllowed(ApplicationUser user) {
    return myConfiguration.isSynchronizationAllowed(user);
  }

  public boolean isAutomationAccessAllowed(ApplicationUser user) {
    return myConfiguration.isAutomationAccessAllowed(user);
  }

  private boolean isAdmin(ApplicationUser user) {
    // An anonymous (null) user is never an administrator.
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  /**
   * @param stack of id's of beans which caused this bean to load, used for loop detection
   */
  private PermissionLevel applyStructurePermissions(@NotNull ImmutableStructureBean bean, ApplicationUser user, @Nullable LongArray stack, @NotNull PermissionsStructureAccessor accessor, PermissionLevel pass, boolean skipApplyRules) {
    return applyPermissions(bean.getPermissions(), user, bean, stack, accessor, pass, skipApplyRules);
  }

  /**
   * Rules are applied first to last and a later match overrides an earlier one, so a level can go
   * down as well as up. For example, [SetLevel(Anyone, ADMIN), SetLevel(group G, NONE)] gives a
   * member of G NONE and everyone else ADMIN. A null list returns pass unchanged.
   */
  private PermissionLevel applyPermissions(@Nullable List<PermissionRule> permissions, @Nullable ApplicationUser user,
    @Nullable ImmutableStructureBean bean, @Nullable LongArray stack, @Nullable PermissionsStructureAccessor accessor,
    @NotNull PermissionLevel pass, boolean skipApplyRules)
  {
    if(permissions != null) {
      for(PermissionRule permission : permissions) {
        if(skipApplyRules && permission instanceof PermissionRule.ApplyStructure)
          continue;
        pass = applyPermission(permission, user, pass, bean, accessor, stack);
      }
    }
    return pass;
  }

  private PermissionLevel applyPermission(PermissionRule permission, ApplicationUser user, PermissionLevel pass, @Nullable ImmutableStructureBean bean, @Nullable PermissionsStructureAccessor accessor, LongArray stack) {
    if (permission == null)
      return pass;
    if (permission instanceof PermissionRule.SetLevel) {
      PermissionRule.SetLevel setLevel = (PermissionRule.SetLevel) permission;
      // A non-matching SetLevel keeps the level reached so far.
      return userMatches(user, setLevel.getSubject()) ? setLevel.getLevel() : pass;
    } else if (permission instanceof PermissionRule.ApplyStructure) {
      // Apply rules need a bean and accessor to resolve against; the view path supplies neither.
      if(bean == null || accessor == null)
        return pass;
      Long appliedId = ((PermissionRule.ApplyStructure) permission).getStructureId();
      if(appliedId == null) // weird situation
        return pass;
      // The stack is created at the first apply rule and handed down, so all nested applies share
      // one list of ancestors.
      if(stack == null)
        stack = new LongArray();

      long currentId = bean.getId();
      // Rejects a structure that applies itself or any ancestor. For example, if A applies B and B
      // applies A: at A the stack is empty, A is pushed, and B is evaluated with stack [A]. B's
      // rule names A, which is found in the stack, so the cycle is logged and B's level so far is
      // kept.
      if(appliedId == currentId || stack.contains(appliedId)) {
        logger.error("permissions dependency cycle " + stack + " -> " + appliedId);
        return pass; // avoid cycles
      }

      ImmutableStructureBean appliedBean = accessor.getStructureBeanOrNull(appliedId);
      // A structure the accessor cannot return is treated as a rule that does nothing.
      if(appliedBean == null)
        return pass;
      // Push before recursing and pop afterwards, so sibling apply rules see only their own
      // ancestors and not one another.
      stack.add(currentId);
      // The running level is handed in, so the applied structure's rules continue from it rather
      // than starting again at NONE.
      PermissionLevel result = applyStructurePermissions(appliedBean, user, stack, accessor, pass, false);
      stack.removeAt(stack.size() - 1);
      return result;
    } else {
      logger.warn("unknown permission of type " + permission.getClass());
      return pass;
    }
  }

  private boolean userMatches(ApplicationUser user, PermissionSubject subject) {
    // A null subject never matches; anything else is checked according to its concrete type.
    if (subject == null)
      return false;
    if (subject instanceof PermissionSubject.Anyone) {
      return true;
    } else if (subject instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) subject).getUserKey();
      // Compares the subject's user key with the key for this user through Util.equals.
      return Util.equals(userKey, JiraUsers.getKeyFor(user));
    } else if (subject instanceof PermissionSubject.JiraGroup) {
      String groupName = ((PermissionSubject.JiraGroup) subject).getGroupName();
      String userName = user == null ? null : user.getName();
      // A null user is passed to the group manager as a null name.
      return myGroupManager.isUserInGroup(userName, groupName);
    } else if (subject instanceof PermissionSubject.ProjectRole) {
      PermissionSubject.ProjectRole s = (PermissionSubject.ProjectRole) subject;
      // A zero project or role id is treated as unset and never matches, and so does a project or
      // role that cannot be found.
      if(s.getProjectId() != 0 && s.getRoleId() != 0) {
        Project project = myProjectManager.getProjectObj(s.getProjectId());
        if (project == null) {
          return false;
        }
        ProjectRole role = myProjectRoleManager.getProjectRole(s.getRoleId());
        if (role == null) {
          return false;
        }
        return myProjectRoleManager.isUserInProjectRole(user, role, project);
      } else {
        return false;
      }
    } else {
      logger.warn("unknown permission subject of type " + subject.getClass());
      return false;
    }
  }

  /**
   * Returns true at the first currently enabled project where the user may create issues; an empty
   * project list gives false.
   */
  public boolean isCreateIssueAllowedInEnabledProject(ApplicationUser user) {
    List<Project> projects = myConfiguration.getCurrentlyEnabledProjects();
    for (Project project : projects) {
      if (myPermissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns 0 when structures are unavailable to the user; otherwise the accessor's result is
   * passed through StructureUtil.nnl. PermissionsCache turns values of 0 or less into null.
   */
  public long getSingleViewableStructureId(@Nullable ApplicationUser user, @NotNull PermissionsStructureAccessor accessor) {
    if(!isStructureAvailable(user))
      return 0;
    return StructureUtil.nnl(accessor.calculateSingleViewableStructureId());
  }
}
