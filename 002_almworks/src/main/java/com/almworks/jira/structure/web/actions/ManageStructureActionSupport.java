/*
 * Base for the structure management pages: it holds the project, role and structure managers
 * passed to the constructor and works out what the current user may do with a structure.
 * getAccessLevel grants ADMIN when isAdmin() holds and otherwise asks the structure for the user's
 * effective permission; canAdmin builds on that. Create and import/export rights come from the
 * plugin helper.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

public abstract class ManageStructureActionSupport extends StructureActionSupport {
  protected final ProjectManager myProjectManager;
  protected final ProjectRoleManager myProjectRoleManager;
  protected final StructureManager myStructureManager;

  public ManageStructureActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager)
  {
    super(helper);
    myProjectRoleManager = projectRoleManager;
    myProjectManager = projectManager;
    myStructureManager = structureManager;
  }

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

  public String getLevelName(PermissionLevel level) {
    return getText("s.permission.level." + level.getSerial());
  }

  /**
   * A null structure gives NONE, so canAdmin(null) is false.
   */
  public PermissionLevel getAccessLevel(Structure s) {
    return s == null ? PermissionLevel.NONE : isAdmin() ? PermissionLevel.ADMIN : s.getEffectivePermission(myHelper.getUser());
  }

  public boolean canAdmin(Structure s) {
    return getAccessLevel(s).includes(PermissionLevel.ADMIN);
  }

  protected void setManageStructureAsReturnUrl() {
    setDefaultReturnUrl("/secure/ManageStructure.jspa");
  }

  public boolean isAllowedToCreateNewStructures() {
    return myHelper.isCreateStructureAllowed(myHelper.getUser());
  }

  public boolean isAllowedToImportExport() {
    return myHelper.isSynchronizationAllowed(myHelper.getUser());
  }
}
