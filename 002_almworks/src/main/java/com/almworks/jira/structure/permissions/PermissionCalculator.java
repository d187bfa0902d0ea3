/*
 * Decides a user's permission level on a structure or a view, and the plug-in-wide permissions, by
 * asking the host's group, project, role and global permission managers plus the plug-in
 * configuration. Both level lookups check in a fixed order: a missing target gives NONE, then a
 * host administrator gets ADMIN, then an unavailable plug-in gives NONE, then the owner gets
 * ADMIN, and only then are the rules read. applyPermissions walks the rule list, using userMatches
 * to test each subject, and recurses into other structures' rules. It carries a stack of structure
 * ids through that recursion to detect cycles.
 */
package com.almworks.jira.structure.permissions;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.permissions.StructureAppPermission;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.structure.ImmutableStructureBean;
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
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out a user's permission level on a structure or a view from its owner and its permission rules, and the
 * plug-in-wide permissions from the configuration. Host administrators have every permission.
 */
public class PermissionCalculator {
  private static final Logger logger = LoggerFactory.getLogger(PermissionCalculator.class);

  private final GroupManager myGroupManager;
  private final ProjectManager myProjectManager;
  private final ProjectRoleManager myProjectRoleManager;
  private final PermissionManager myPermissionManager;
  private final GlobalPermissionManager myGlobalPermissionManager;
  private final StructureConfiguration myConfiguration;

  public PermissionCalculator(GroupManager groupManager, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager, PermissionManager permissionManager,
    GlobalPermissionManager globalPermissionManager, StructureConfiguration configuration)
  {
    myGroupManager = groupManager;
    myProjectManager = projectManager;
    myProjectRoleManager = projectRoleManager;
    myPermissionManager = permissionManager;
    myGlobalPermissionManager = globalPermissionManager;
    myConfiguration = configuration;
  }

  /**
   * The admin test comes before the availability test, so a host administrator gets ADMIN even
   * when the plug-in is not available to them.
   */
  @NotNull
  public PermissionLevel getViewPermission(@Nullable StructureViewBean view, @Nullable ApplicationUser user) {
    if (view == null) return PermissionLevel.NONE;
    if (isAdmin(user)) return PermissionLevel.ADMIN;
    if (!isStructureAvailable(user)) return PermissionLevel.NONE;
    PermissionSubject owner = view.getOwner();
    // An anonymous user never counts as the owner of a view, even when the owner subject is
    // Anyone.
    if (owner != null && user != null && userMatches(user, owner)) return PermissionLevel.ADMIN;
    // a view's rules are read without a structure: "apply permissions of" rules do not count there
    return applyPermissions(view.getPermissions(), user, null, null, null, PermissionLevel.NONE);
  }

  /**
   * Same checking order as getViewPermission, but the structure and accessor are passed on so that
   * ApplyStructure rules are followed here.
   */
  @NotNull
  public PermissionLevel getPermission(@Nullable ImmutableStructureBean structure, @Nullable ApplicationUser user,
    @NotNull PermissionsStructureAccessor accessor)
  {
    if (structure == null) return PermissionLevel.NONE;
    if (isAdmin(user)) return PermissionLevel.ADMIN;
    if (!isStructureAvailable(user)) return PermissionLevel.NONE;
    PermissionSubject owner = structure.getOwner();
    if (owner != null && userMatches(user, owner)) return PermissionLevel.ADMIN;
    // Reading starts from NONE, so a user matched by no rule gets NONE.
    return applyPermissions(structure.getPermissions(), user, structure, null, accessor, PermissionLevel.NONE);
  }

  public boolean isStructureAvailable(@Nullable ApplicationUser user) {
    return myConfiguration.isStructureAvailable(user);
  }

  public boolean isAllowed(@NotNull StructureAppPermission permission, @Nullable ApplicationUser user) {
    return isAdmin(user) || myConfiguration.isAllowed(permission, user);
  }

  private boolean isAdmin(@Nullable ApplicationUser user) {
    // A null (anonymous) user is never an administrator.
    return user != null && myGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);
  }

  /**
   * Rules are read in order and the last matching rule sets the level (not the highest one); "apply permissions of"
   * reads the rules of the named structure in place, from the level reached so far.
   *
   * @param stack ids of the structures whose rules led here, to break cycles
   */
  @NotNull
  private PermissionLevel applyPermissions(@Nullable List<PermissionRule> permissions, @Nullable ApplicationUser user,
    @Nullable ImmutableStructureBean bean, @Nullable LongArray stack, @Nullable PermissionsStructureAccessor accessor,
    @NotNull PermissionLevel pass)
  {
    // A null rule list leaves the incoming level unchanged, which also covers a referenced
    // structure that has no rules.
    if (permissions == null) return pass;
    for (PermissionRule permission : permissions) {
      if (permission instanceof PermissionRule.SetLevel) {
        PermissionRule.SetLevel setLevel = (PermissionRule.SetLevel) permission;
        // Later matches overwrite earlier ones. For example, with rules [group X → ADMIN, Anyone →
        // NONE], a member of X ends at NONE. A matching rule with a null level changes nothing.
        if (userMatches(user, setLevel.getSubject()) && setLevel.getLevel() != null) pass = setLevel.getLevel();
      } else if (permission instanceof PermissionRule.ApplyStructure) {
        Long appliedId = ((PermissionRule.ApplyStructure) permission).getStructureId();
        // Without a current structure or accessor, as for views, or without a target id, the rule
        // is skipped and the level stays as it was.
        if (bean == null || accessor == null || appliedId == null) continue;
        // The stack is created once at the first ApplyStructure rule and then shared by every
        // deeper call.
        if (stack == null) stack = new LongArray();
        long currentId = bean.getId();
        // This catches both self-application and indirect loops. For example, if structure 1
        // applies 2 and 2 applies 1, then while reading 2 the stack is [1], so applying 1 is
        // logged and skipped.
        if (appliedId == currentId || stack.contains(appliedId)) {
          logger.error("permissions dependency cycle " + stack + " -> " + appliedId);
          continue;
        }
        ImmutableStructureBean appliedBean = accessor.getStructureBeanOrNull(appliedId);
        // A structure the accessor cannot find is skipped without changing the level.
        if (appliedBean == null) continue;
        // The current id is pushed before recursing and popped right after. This keeps the stack
        // equal to the path from the top structure, so a sibling rule that applies the same
        // structure again is not taken for a cycle.
        stack.add(currentId);
        // The level reached so far goes in and the result comes back out, so the applied rules act
        // as if they were written inline at this point.
        pass = applyPermissions(appliedBean.getPermissions(), user, appliedBean, stack, accessor, pass);
        stack.removeLast();
      } else if (permission != null) {
        logger.warn("unknown permission of type " + permission.getClass());
      }
    }
    return pass;
  }

  /**
   * A null subject never matches, and Anyone always matches, even a null user. The other subject
   * kinds require a real user.
   */
  private boolean userMatches(@Nullable ApplicationUser user, @Nullable PermissionSubject subject) {
    if (subject == null) return false;
    if (subject instanceof PermissionSubject.Anyone) return true;
    if (subject instanceof PermissionSubject.JiraUser) {
      String key = JiraUsers.getKeyFor(user);
      // A user without a key, including a null user, never matches a user subject.
      return key != null && Objects.equals(((PermissionSubject.JiraUser) subject).getUserKey(), key);
    }
    if (subject instanceof PermissionSubject.JiraGroup) {
      return user != null && myGroupManager.isUserInGroup(user, ((PermissionSubject.JiraGroup) subject).getGroupName());
    }
    if (subject instanceof PermissionSubject.ProjectRole) {
      PermissionSubject.ProjectRole s = (PermissionSubject.ProjectRole) subject;
      // A zero project or role id never matches, and the managers are not consulted.
      if (s.getProjectId() == 0 || s.getRoleId() == 0) return false;
      Project project = myProjectManager.getProjectObj(s.getProjectId());
      // The role is looked up only when the project exists, so a deleted project makes the subject
      // never match.
      ProjectRole role = project == null ? null : myProjectRoleManager.getProjectRole(s.getRoleId());
      return role != null && user != null && myProjectRoleManager.isUserInProjectRole(user, role, project);
    }
    logger.warn("unknown permission subject of type " + subject.getClass());
    return false;
  }

  /**
   * True as soon as any project enabled for the plug-in lets the user create issues.
   */
  public boolean isCreateIssueAllowedInEnabledProject(@Nullable ApplicationUser user) {
    // Returns at the first enabled project that allows creating issues. With no enabled projects
    // the result is false.
    for (Project project : myConfiguration.getCurrentlyEnabledProjects()) {
      if (myPermissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user)) return true;
    }
    return false;
  }

  /**
   * 0 when the plug-in is not available to the user or there is no single structure the user can view.
   */
  public long getSingleViewableStructureId(@Nullable ApplicationUser user, @NotNull PermissionsStructureAccessor accessor) {
    if (!isStructureAvailable(user)) return 0;
    return StructureUtil.nnl(accessor.calculateSingleViewableStructureId());
  }
}
