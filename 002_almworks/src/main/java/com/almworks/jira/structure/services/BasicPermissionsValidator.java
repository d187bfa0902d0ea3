/*
 * Checks that each permission rule submitted for an entity names only subjects the current user
 * can see, throwing a StructureException at the first rule that fails. validate loads the current
 * user's available groups, structure projects and roles once, then dispatches each rule by type.
 * Apply-structure rules are always rejected, set-level rules have their subject checked by a
 * visitor against those lists, and rules of any other type pass. Subclasses can override error,
 * checkSetLevelRule and checkApplicationRule to change the reported error or the checks.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BasicPermissionsValidator {
  protected final StructurePluginHelper myHelper;

  public BasicPermissionsValidator(StructurePluginHelper helper) {
    myHelper = helper;
  }

  public void validate(@Nullable Long entityId, List<PermissionRule> rules) throws StructureException {
    // get data with user's rights
    List<Group> groups = myHelper.getAvailableGroupsForCurrentUser();
    List<Project> projects = myHelper.getStructureProjectsForCurrentUser();
    List<ProjectRole> roles = myHelper.getAvailableRoles();

    // The lists are fetched once, before the loop, so every rule is checked against the same
    // snapshot; an empty rules list throws nothing.
    for (PermissionRule rule : rules) {
      checkPermissionRuleAllowed(entityId, rule, groups, projects, roles);
    }
  }

  /**
   * The base version ignores entityId and returns the error's plain builder; the id is passed
   * through so that an overriding subclass can attach it.
   */
  protected StructureException.Builder error(StructureError error, Long entityId) {
    return error.builder();
  }

  private void checkPermissionRuleAllowed(final Long entityId, PermissionRule rule, final List<Group> groups,
    final List<Project> projects, final List<ProjectRole> roles)
    throws StructureException
  {
    // Rules that are neither ApplyStructure nor SetLevel fall through with no check and are
    // accepted.
    if (rule instanceof PermissionRule.ApplyStructure) {
      checkApplicationRule(entityId, (PermissionRule.ApplyStructure) rule);
    } else if (rule instanceof PermissionRule.SetLevel) {
      checkSetLevelRule(entityId, (PermissionRule.SetLevel) rule, groups, projects, roles);
    }
  }

  protected void checkSetLevelRule(Long entityId, PermissionRule.SetLevel rule, final List<Group> groups, final List<Project> projects, final List<ProjectRole> roles) throws StructureException {
    PermissionSubject subject = rule.getSubject();
    if (subject == null)
      throw StructureError.GENERIC_ERROR.withMessage("permission rule has null subject");
    // Each visitor branch returns an exception to report, or null when the subject is allowed. The
    // carried value is unused and starts as null, and the branch's result is handed to
    // Util.throwIfNotNull.
    Util.throwIfNotNull(subject.visit(new PermissionSubject.Visitor<StructureException>() {
      @Override
      public StructureException onAnyone(PermissionSubject.Anyone any, StructureException carry) {
        return null;
      }

      @Override
      public StructureException onUser(PermissionSubject.JiraUser jiraUser, StructureException carry) {
        // 27 is the global "browse users" permission
        boolean curUserCannotBrowseUsers = !myHelper.getPermissionManager().hasPermission(27, myHelper.getUser());
        String userKey = jiraUser.getUserKey();
        boolean userDoesNotExist = StructureUtil.getUserByKey(userKey) == null;
        // The same error is given whether the user key is unknown or the current user lacks the
        // permission, so both cases look alike to the caller.
        if (curUserCannotBrowseUsers || userDoesNotExist)
          return error(StructureError.USER_NOT_EXISTS_OR_INACCESIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.nouser", userKey);

        return null;
      }

      @Override
      public StructureException onGroup(PermissionSubject.JiraGroup group, StructureException carry) {
        String groupName = group.getGroupName();
        // Group names are matched only against the current user's available groups, so a group
        // that exists but is not in that list is also rejected.
        if (JiraFunc.GROUP_NAME.indexOf(groups, groupName) < 0) {
          return error(StructureError.GROUP_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.nogroup", groupName);
        }
        return null;
      }

      @Override
      public StructureException onProjectRole(PermissionSubject.ProjectRole pr, StructureException carry) {
        // A project id of 0 is refused before any lookup.
        if (pr.getProjectId() == 0)
          return error(StructureError.GENERIC_ERROR, entityId).withLocalizedMessage("any project role is unsupported here");
        if (JiraFunc.PROJECT_ID.indexOf(projects, pr.getProjectId()) < 0) {
          return error(StructureError.PROJECT_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.noproject", String.valueOf(pr.getProjectId()));
        }
        // The role is looked up among all available roles, independently of the project checked
        // above.
        if (JiraFunc.PROJECTROLE_ID.indexOf(roles, pr.getRoleId()) < 0) {
          return error(StructureError.PROJECT_ROLE_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.norole", String.valueOf(pr.getRoleId()));
        }
        return null;
      }
    }, null));
  }

  protected void checkApplicationRule(Long entityId, PermissionRule.ApplyStructure rule) throws StructureException {
    // Always throws, so any rule list that contains an apply-structure rule fails validation here.
    throw error(StructureError.APPLY_RULE_NOT_APPLICABLE, entityId)
      .withLocalizedMessage("s.manage.perm.error.noapply");
  }
}
