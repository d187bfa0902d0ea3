/*
 * Base for actions on one installed synchronizer. action() checks access, resolves the
 * synchronizer from syncId and its structure at ADMIN level, checks permissions and archive state,
 * then hands off to the subclass through actionManageSync. The structure and synchronizer fields
 * are filled only by initFields, so getStructureName and getInstanceDescription rely on action()
 * having passed that step. The return URL starts as the manage page and becomes the structure's
 * sync list once the structure id is known.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import webwork.action.ResultException;

public abstract class ManageStructureSyncActionSupport extends ManageStructureActionSupport {
  protected final StructureSyncManager mySyncManager;
  private long mySynchronizerId;
  private Structure myStructure;
  private SyncInstance mySynchronizer;
  private long myStructureId;

  protected ManageStructureSyncActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    mySyncManager = syncManager;
  }

  public long getSyncId() {
    return mySynchronizerId;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setSyncId(long id) {
    mySynchronizerId = id;
  }

  /**
   * Order matters: the return URL is set before any exit, a syncId of zero or less redirects
   * there, and initFields must run before the permission and archive checks because they read
   * myStructure.
   */
  protected String action() throws ResultException {
    requireStructureAccessible();
    setManageStructureAsReturnUrl();
    if (mySynchronizerId <= 0)
      return getRedirect();
    initFields();
    requireSynchronizationAllowed();
    requireStructureUnarchived();
    setSyncListAsReturnUrl();
    return actionManageSync();
  }

  protected abstract String actionManageSync() throws ResultException;

  /**
   * Fails with an error result rather than leaving a null field, both when the synchronizer id is
   * unknown and when the structure cannot be fetched at ADMIN level for the logged-in user.
   */
  protected void initFields() throws ResultException {
    mySynchronizer = mySyncManager.getInstalledSynchronizer(mySynchronizerId);
    if (mySynchronizer == null)
      throw new ResultException("error", getText("s.manage.perm.error.nosync", mySynchronizerId));
    myStructureId = mySynchronizer.getStructureId();
    try {
      myStructure = myStructureManager.getStructure(myStructureId, getLoggedInUser(), PermissionLevel.ADMIN, false);
    } catch (StructureException e) {
      throw new ResultException("error", getText("s.manage.perm.error.nostructure", myStructureId));
    }
  }

  public Structure getStructure() {
    return myStructure;
  }

  public SyncInstance getSyncInstance() {
    return mySynchronizer;
  }

  public long getStructureId() {
    return myStructureId;
  }

  protected void setSyncListAsReturnUrl() {
    setReturnUrl("/secure/StructureSync.jspa?id=" + getStructureId());
  }

  /**
   * Points the return URL at myStructureId's sync list before redirecting, so it is only
   * meaningful after initFields.
   */
  protected String getRedirectToSyncList() {
    setSyncListAsReturnUrl();
    return getRedirect();
  }

  protected void updateCurrentStructureInCookie() {
    Util.updateCurrentStructureInCookie(myStructureId, request);
  }

  @HtmlSafe
  @SuppressWarnings("UnusedDeclaration")
  public String getInstanceDescription() {
    return htmlEncode(mySynchronizer.getSynchronizer().getConfigDescription(mySynchronizer.getParameters()));
  }

  @HtmlSafe
  public String getStructureName() {
    return htmlEncode(myStructure.getName());
  }

  /**
   * Needs both ADMIN on the structure and the helper's synchronization permission; failing either
   * gives the securitybreach result.
   */
  protected void requireSynchronizationAllowed() throws ResultException {
    User user = myHelper.getUser();
    if (!myStructure.getEffectivePermission(user).includes(PermissionLevel.ADMIN) ||
      !myHelper.isSynchronizationAllowed(user))
      throw new ResultException("securitybreach");
  }

  protected void requireStructureUnarchived() throws ResultException {
    // A null structure passes this check.
    if (myStructure != null && myStructure.isArchived())
      throw new ResultException("error", getText("s.manage.perm.error.archived"));
  }
}
