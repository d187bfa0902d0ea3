package com.almworks.jira.structure.permissions;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Checks permission rules against the groups, projects and roles the current user can see, and
 * throws on the first rule that fails.
 */
public class BasicPermissionsValidator {
  /** The host's global "browse users" permission. */
  private static final int BROWSE_USERS = 27;

  protected final StructurePluginHelper myHelper;

  public BasicPermissionsValidator(StructurePluginHelper helper) {
    myHelper = helper;
  }

  /**
   * The three lookups run once, before the loop, so every rule is judged against the same lists.
   * An empty rule list passes.
   */
  public void validate(@Nullable Long entityId, List<PermissionRule> rules) throws StructureException {
    List<Group> groups = myHelper.getAvailableGroupsForCurrentUser();
    List<Project> projects = myHelper.getStructureProjectsForCurrentUser();
    List<ProjectRole> roles = myHelper.getAvailableRoles();
    for (PermissionRule rule : rules) {
      // Rules of any other kind pass without a check.
      if (rule instanceof PermissionRule.ApplyStructure) {
        checkApplicationRule(entityId, (PermissionRule.ApplyStructure) rule);
      } else if (rule instanceof PermissionRule.SetLevel) {
        checkSetLevelRule(entityId, (PermissionRule.SetLevel) rule, groups, projects, roles);
      }
    }
  }

  /**
   * The entity id is ignored here; subclasses can override this to use it in the error.
   */
  protected StructureException.Builder error(StructureError error, Long entityId) {
    return new StructureException.Builder(error);
  }

  /**
   * Throws the error the visitor returns. No branch uses the carry argument.
   */
  protected void checkSetLevelRule(Long entityId, PermissionRule.SetLevel rule, List<Group> groups,
    List<Project> projects, List<ProjectRole> roles) throws StructureException
  {
    PermissionSubject subject = rule.getSubject();
    // A rule without a subject fails with a generic error before the visitor runs.
    if (subject == null) throw StructureErrors.GENERIC_ERROR.withMessage("permission rule has null subject");
    // each branch returns its error; null means the subject is accepted
    Util.throwIfNotNull(subject.visit(new PermissionSubject.Visitor<StructureException>() {
      @Override
      public StructureException onAnyone(PermissionSubject.Anyone any, StructureException carry) {
        // Anyone is always accepted.
        return null;
      }

      @Override
      public StructureException onUser(PermissionSubject.JiraUser jiraUser, StructureException carry) {
        // Without the browse-users permission every user subject fails, even one that exists.
        String userKey = jiraUser.getUserKey();
        // a user the current user may not see gets the same error as a missing one
        if (!myHelper.getPermissionManager().hasPermission(BROWSE_USERS, myHelper.getUser())
          || StructureUtil.getUserByKey(userKey) == null)
        {
          return error(InternalErrors.USER_NOT_EXISTS_OR_INACCESIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.nouser", userKey);
        }
        return null;
      }

      @Override
      public StructureException onGroup(PermissionSubject.JiraGroup group, StructureException carry) {
        String groupName = group.getGroupName();
        // A group that exists but is not available to the current user fails the same way as a
        // missing one.
        if (JiraFunc.GROUP_NAME.indexOf(groups, groupName) < 0) {
          return error(InternalErrors.GROUP_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.nogroup", groupName);
        }
        return null;
      }

      @Override
      public StructureException onProjectRole(PermissionSubject.ProjectRole pr, StructureException carry) {
        // Project id 0 stands for a role in any project, which this check rejects.
        if (pr.getProjectId() == 0)
          return error(StructureErrors.GENERIC_ERROR, entityId).withLocalizedMessage("any project role is unsupported here");
        // The project is checked before the role, so a rule with both wrong reports the project.
        if (JiraFunc.PROJECT_ID.indexOf(projects, pr.getProjectId()) < 0) {
          return error(InternalErrors.PROJECT_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.noproject", String.valueOf(pr.getProjectId()));
        }
        // the role is looked up among all available roles, not the project's
        if (JiraFunc.PROJECTROLE_ID.indexOf(roles, pr.getRoleId()) < 0) {
          return error(InternalErrors.PROJECT_ROLE_NOT_EXISTS_OR_INACCESSIBLE, entityId)
            .withLocalizedMessage("s.manage.perm.error.norole", String.valueOf(pr.getRoleId()));
        }
        return null;
      }
    }, null));
  }

  /**
   * Every apply rule is rejected here unless a subclass overrides this.
   */
  protected void checkApplicationRule(Long entityId, PermissionRule.ApplyStructure rule) throws StructureException {
    throw error(InternalErrors.APPLY_RULE_NOT_APPLICABLE, entityId).withLocalizedMessage("s.manage.perm.error.noapply");
  }
}
