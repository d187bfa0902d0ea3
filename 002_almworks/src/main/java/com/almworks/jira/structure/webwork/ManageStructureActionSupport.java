/*
 * Base for Structure management pages: it holds the project, project-role and structure managers
 * and offers helpers that templates and subclasses call to decide what the current user may do
 * with a structure. Access decisions use the structure's effective permission, which a Jira admin
 * overrides with ADMIN. Permission level names and sync-instance descriptions are turned into
 * localized text through the helper's I18n.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.List;

public abstract class ManageStructureActionSupport extends StructureActionSupport {
  protected final ProjectManager myProjectManager;
  protected final ProjectRoleManager myProjectRoleManager;
  protected final StructureManager myStructureManager;

  public ManageStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager) {
    super(helper);
    myProjectRoleManager = projectRoleManager;
    myProjectManager = projectManager;
    myStructureManager = structureManager;
  }

  @Override
  public ProjectManager getProjectManager() {
    return myProjectManager;
  }

  public ProjectRoleManager getProjectRoleManager() {
    return myProjectRoleManager;
  }

  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  public boolean isSingleUserSubject(PermissionSubject subject) {
    return subject instanceof PermissionSubject.JiraUser;
  }

  /**
   * The message key is built from the level's serial number, so each level needs a matching
   * "s.permission.level.<serial>" entry in the message bundle.
   */
  public String getLevelName(PermissionLevel level) {
    return getText("s.permission.level." + level.getSerial());
  }

  /**
   * A null structure yields NONE. A Jira admin is treated as ADMIN on every structure. Anyone else
   * gets the permission the structure reports for them.
   */
  public PermissionLevel getAccessLevel(Structure structure) {
    return structure == null ? PermissionLevel.NONE : isAdmin() ? PermissionLevel.ADMIN : structure.getEffectivePermission();
  }

  /**
   * The result comes from getAccessLevel, so it is false for a null structure and true for any
   * Jira admin.
   */
  public boolean canAdmin(Structure structure) {
    return getAccessLevel(structure).includes(PermissionLevel.ADMIN);
  }

  protected void setManageStructureAsReturnUrl() {
    setDefaultReturnUrl("/secure/ManageStructure.jspa");
  }

  /**
   * The current user is read from StructureAuth here, while the import/export check below asks the
   * helper for the user.
   */
  public boolean isAllowedToCreateNewStructures() {
    return myHelper.isCreateStructureAllowed(StructureAuth.getUser());
  }

  public boolean isAllowedToImportExport() {
    return myHelper.isSynchronizationAllowed(myHelper.getUser());
  }

  public String getSyncInstanceDescription(SyncInstance instance) {
    return Util.getSyncConfigDescription(instance, myHelper.getI18n());
  }

  public List<String> getSyncInstanceDetails(SyncInstance instance) {
    return Util.getSyncConfigDescriptionDetails(instance);
  }

  /**
   * Unwraps the info holder and then produces the same detail lines as the SyncInstance overload.
   */
  public List<String> getSyncInstanceDetails(SyncInstanceInfo instance) {
    return getSyncInstanceDetails(instance.getSyncInstance());
  }

  /**
   * Asks Jira's global permission manager whether the logged-in user holds the bulk change
   * permission.
   */
  public boolean hasBulkChangePermission() {
    GlobalPermissionManager gpm = JiraComponents.getGlobalPermissionManager();
    return gpm.hasPermission(GlobalPermissionKey.BULK_CHANGE, getLoggedInUser());
  }

}
