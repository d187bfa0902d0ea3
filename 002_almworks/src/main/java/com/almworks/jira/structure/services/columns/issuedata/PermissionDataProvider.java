/*
 * Answers specs of the form "jira:permission:<name>" with a field that reports, per issue, whether
 * the rendering user holds that issue permission. The name is resolved through Permissions when
 * the field is requested, so bad names fail then rather than at render time. Each value is the
 * string "1" or "0".
 */
package com.almworks.jira.structure.services.columns.issuedata;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.column.data.IssueDataField;
import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;

public class PermissionDataProvider implements IssueDataProvider {
  private static final String PERM_PREFIX = "jira:permission:";
  private final PermissionManager myPermissionManager;
  private final StructurePluginHelper myPluginHelper;

  public PermissionDataProvider(PermissionManager permissionManager, StructurePluginHelper pluginHelper) {
    myPermissionManager = permissionManager;
    myPluginHelper = pluginHelper;
  }

  @Override
  public IssueDataField getIssueDataField(@NotNull String fieldSpec, @NotNull ColumnRequestContext context) throws StructureColumnException {
    if (fieldSpec.startsWith(PERM_PREFIX)) {
      // The suffix is looked up as a permission name, and -1 means the name is unknown.
      int perm = Permissions.getType(fieldSpec.substring(PERM_PREFIX.length()));
      if (perm == -1)
         throw new StructureColumnException("invalid permission");
      // Global permissions are rejected because the field is evaluated against a single issue.
      if (Permissions.isGlobalPermission(perm))
        throw new StructureColumnException("issue permission expected");
      return new PermissionField(perm);
    }
    return null;
  }

  /**
   * Non-static so that it can use the outer provider's permission manager and plugin helper.
   */
  private class PermissionField implements IssueDataField {

    private final int myPermission;

    public PermissionField(int permission) {
      myPermission = permission;
    }

    @Override
    @NotNull
    public String getIssueDataValue(@NotNull Issue issue, @NotNull ColumnRenderContext context) {
      boolean result;
      // Edit permission is checked through the plugin helper, which takes the directory user; a
      // missing application user is passed on as null.
      if (myPermission == Permissions.EDIT_ISSUE) {
        ApplicationUser appuser = context.getUser();
        result = myPluginHelper.isIssueEditable(issue, appuser == null ? null : appuser.getDirectoryUser());
      } else {
        result = myPermissionManager.hasPermission(myPermission, issue, context.getUser());
      }
      // The boolean is encoded as "1" for granted and "0" otherwise.
      return result ? "1" : "0";
    }
  }
}
