/*
 * Serves a per-project settings page for choosing the project's default structure. The request
 * supplies the project key and an optional sid through setters. action() then resolves the project
 * and sends the user to a project page if the key is missing or unknown, or if the permission
 * check fails. Otherwise it loads the project's and the system's default structures, which the
 * page reads through getters. When the action is executed, the submitted sid is stored after an
 * XSRF check, and the browser is redirected back to this page.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

import java.util.List;

import webwork.action.ResultException;

public class StructureProjectSettings extends StructureActionSupport {
  private final StructureManager myStructureManager;
  private String myProjectKey;
  private Project myProject;
  private boolean myProjectEnabledForStructure;
  private long myProjectDefaultStructureId;
  private long mySystemDefaultStructureId;
  private Structure myProjectStructure;
  private Structure mySystemStructure;
  private boolean myDefaultStructureSetForProject;
  private Long mySid;

  public StructureProjectSettings(StructurePluginHelper helper, StructureManager structureManager) {
    super(helper);
    myStructureManager = structureManager;
  }

  @Override
  protected String action() throws ResultException {
    if (myProjectKey == null)
      return redirectToProjectPage();

    myProject = myHelper.getProjectManager().getProjectObjByKey(myProjectKey);
    if (myProject == null)
      return redirectToProjectPage();

    User user = myHelper.getUser();
    // A user without permission 23 on the project gets a redirect to that project's configuration
    // page, not an error.
    if (!myHelper.getPermissionManager().hasPermission(23, myProject, user))
      return redirectToProjectPage();

    StructureConfiguration configuration = myHelper.getConfiguration();
    myProjectEnabledForStructure = configuration.isProjectEnabled(myProject);
    myDefaultStructureSetForProject = configuration.isDefaultStructureSetForProject(myProject);
    myProjectDefaultStructureId = configuration.getDefaultStructureId(myProject);
    // If the project default can't be fetched with VIEW rights, myProjectStructure stays null and
    // the flag is cleared, so the page treats the project as having no default of its own.
    try {
      myProjectStructure = myStructureManager.getStructure(myProjectDefaultStructureId, user, PermissionLevel.VIEW, false);
    } catch (StructureException e) {
      myDefaultStructureSetForProject = false;
    }
    // Passing a null project reads the system-wide default id.
    mySystemDefaultStructureId = configuration.getDefaultStructureId(null);
    // A failed lookup leaves mySystemStructure null, which isSystemStructureSet() then reports as
    // false.
    try {
      mySystemStructure = myStructureManager.getStructure(mySystemDefaultStructureId, user, PermissionLevel.VIEW, false);
    } catch (StructureException e) {
      // ignore
    }

    // The view fields are loaded before any change, so they are filled if checkValidSid throws
    // ResultException("success") and the form is shown again with the error.
    if (isExecuted()) {
      return changeDefaultStructure();
    }
    return "success";
  }

  private String changeDefaultStructure() throws ResultException {
    requireXsrfChecked();
    // Any negative sid, for example -1, clears the project default by storing null. A null or 0
    // sid falls through to checkValidSid, which rejects it.
    if (mySid != null && mySid < 0) {
      myHelper.getConfiguration().setDefaultStructureId(myProject, null);
    } else {
      checkValidSid("success");
      myHelper.getConfiguration().setDefaultStructureId(myProject, mySid);
    }
    // The redirect reloads this page with the same key, so the fields show the newly stored
    // setting.
    return getRedirect("StructureProjectSettings.jspa?projectKey=" + myProjectKey);
  }

  /**
   * Rejects a null, zero or negative id, and any id the current user can't view. Each case adds a
   * "sid" field error and throws ResultException with the given view name.
   */
  private void checkValidSid(String view) throws ResultException {
    if (mySid == null || mySid <= 0) {
      addError("sid", getText("s.admin.defaults.sid-invalid"));
      throw new ResultException(view);
    }
    try {
      myStructureManager.getStructure(mySid, myHelper.getUser(), PermissionLevel.VIEW, false);
    } catch (StructureException e) {
      addError("sid", getText("s.admin.defaults.sid-invalid"));
      throw new ResultException(view);
    }
  }

  private String redirectToProjectPage() {
    // The key is URL-encoded here because it becomes a path segment, while setProjectKey stores
    // the decoded form.
    return getRedirect(myProjectKey == null ? "/secure/project/ViewProjects.jspa" :
      "/plugins/servlet/project-config/" + Util.encodeURL(myProjectKey));
  }

  public String getProjectKey() {
    return myProjectKey;
  }

  public void setProjectKey(String projectKey) {
    myProjectKey = Util.decodeURL(projectKey);
  }

  public Project getProject() {
    return myProject;
  }

  public boolean isProjectEnabledForStructure() {
    return myProjectEnabledForStructure;
  }

  public long getProjectDefaultStructureId() {
    return myProjectDefaultStructureId;
  }

  public Structure getProjectStructure() {
    return myProjectStructure;
  }

  public Structure getSystemStructure() {
    return mySystemStructure;
  }

  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  public long getSystemDefaultStructureId() {
    return mySystemDefaultStructureId;
  }

  /**
   * An archived structure counts as not set, even though it was resolved.
   */
  public boolean isSystemStructureSet() {
    return mySystemStructure != null && !mySystemStructure.isArchived();
  }

  public boolean isProjectStructureSet() {
    return myProjectStructure != null && !myProjectStructure.isArchived();
  }

  public boolean isDefaultStructureSetForProject() {
    return myDefaultStructureSetForProject;
  }

  /**
   * This queries the manager on every call and does not cache the result.
   */
  public List<Structure> getViewableStructures() {
    return myStructureManager.getAllStructures(myHelper.getUser(), PermissionLevel.VIEW, false);
  }

  public Long getSid() {
    return mySid;
  }

  public void setSid(Long sid) {
    mySid = sid;
  }

  public boolean canUserEnableProject() {
    return isHasPermission(0);
  }
}
