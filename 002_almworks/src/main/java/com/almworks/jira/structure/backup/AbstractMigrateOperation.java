/*
 * Base for operations that migrate data read from a backup XML. It builds memoized lookups from
 * user names, project keys and role names to current Jira keys and ids. It passes them to a
 * PermissionResolver subclass that turns backup references into those values. Each resolve method
 * warns through the given consumer when a reference can't be matched, and returns null rather than
 * throwing.
 */
package com.almworks.jira.structure.backup;

import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMigrateOperation implements BackupXMLReaderCallback {
  protected final I18nHelper myI18nHelper;
  protected final La<String, String> myUserKeyByName;
  protected final La<String, Long> myProjectIdByKey;
  protected final La<String, Long> myRoleIdByName;
  protected final PermissionResolver myPermissionResolver;

  public AbstractMigrateOperation(I18nHelper i18nHelper, ItemResolver itemResolver, ProjectManager projectManager,
    ProjectRoleManager projectRoleManager)
  {
    myI18nHelper = i18nHelper;
    // Each lookup maps a null input straight to null without a query. It is wrapped with memoize,
    // so repeated names or keys can reuse an earlier result during one operation.
    myUserKeyByName = La.adapt((String userName) -> userName == null ? null : JiraFunc.USER_KEY.la(StructureUtil.getApplicationUserByName(userName))).memoize();
    myProjectIdByKey = La.adapt((String key) -> key == null ? null :  JiraFunc.PROJECT_ID.la(projectManager.getProjectObjByKey(key))).memoize();
    myRoleIdByName = La.adapt((String name) -> name == null ? null :  JiraFunc.PROJECTROLE_ID.la(projectRoleManager.getProjectRole(name))).memoize();
    // Built last because its methods read the three lookups above through the enclosing instance.
    myPermissionResolver = new MigrateResolver(itemResolver, i18nHelper);
  }

  private class MigrateResolver extends PermissionResolver {
    public MigrateResolver(ItemResolver itemResolver, I18nHelper i18nHelper) {
      super(i18nHelper, itemResolver);
    }

    @Nullable
    @Override
    String resolveUser(@Nullable BackupXMLReader.UserReference user, Consumer<I18nText> warnings) {
      if (user == null)
        return null;

      // The user name is tried first. The key stored in the backup is used only when the name is
      // absent or doesn't resolve, and only if that key still exists.
      if (user.name != null) {
        String userKey = myUserKeyByName.la(user.name);
        if (userKey != null) {
          return userKey;
        }
      }

      if (userExists(user.key))
        return user.key;

      // Reached when both the name and the key fail, so one warning covers the whole user
      // reference.
      warnMissingUser(warnings, user);
      return null;
    }

    @Nullable
    @Override
    Long resolveProject(@Nullable BackupXMLReader.ProjectReference project, Consumer<I18nText> warnings) {
      if (project == null)
        return null;

      // A null key in the reference gives a null id, so it is reported as a missing project.
      Long projectId = myProjectIdByKey.la(project.key);
      if (projectId == null) {
        warnMissingProject(warnings, project);
      }
      return projectId;
    }

    @Nullable
    @Override
    Long resolveRole(@Nullable BackupXMLReader.RoleReference role, Consumer<I18nText> warnings) {
      if (role == null)
        return null;

      // As with projects, an unknown or null role name leads to a warning and a null id.
      Long roleId = myRoleIdByName.la(role.name);
      if (roleId == null) {
        warnMissingRole(warnings, role);
      }
      return roleId;
    }

    @Override
    boolean checkUser(@NotNull String userKey, @NotNull Consumer<I18nText> warnings) {
      // Unlike resolveUser, this takes a key directly and never tries a name lookup.
      if (!userExists(userKey)) {
        warnings.accept(new I18nText("s.admin.restore.permissions.warning.missing-user-key", userKey));
        return false;
      }
      return true;
    }

    // Project role subjects are always rejected during migration
    @Override
    boolean checkProjectRole(long projectId, long roleId, @NotNull Consumer<I18nText> warnings) {
      warnings.accept(new I18nText("s.admin.migrate.permissions.warning.role-subject"));
      return false;
    }
  }
}
