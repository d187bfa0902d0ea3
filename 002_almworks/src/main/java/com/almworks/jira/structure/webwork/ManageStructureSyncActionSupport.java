/*
 * Base for pages that manage one installed synchronizer, which is chosen by the "syncId" request
 * parameter. action() runs a fixed chain of checks: structure access, loading the synchronizer and
 * its structure, the sync permission and the not-archived state. Only then does it hand over to
 * the subclass's actionManageSync. The loaded synchronizer, structure and structure id are kept in
 * fields that the getters and later checks read, so they are valid only after initFields has
 * succeeded.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.List;

import webwork.action.ResultException;

public abstract class ManageStructureSyncActionSupport extends ManageStructureActionSupport {

  private final StructureRecentsManager myRecentsManager;
  protected final StructureSyncManager mySyncManager;
  /**
   * Bound from the "syncId" request parameter. Zero or a negative value means no synchronizer was
   * given.
   */
  private long mySynchronizerId;
  private Structure myStructure;
  private SyncInstance mySynchronizer;
  private long myStructureId;

  protected ManageStructureSyncActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager);
    mySyncManager = syncManager;
    myRecentsManager = recentsManager;
  }

  public long getSyncId() {
    return mySynchronizerId;
  }

  public void setSyncId(long id) {
    mySynchronizerId = id;
  }

  /**
   * The return URL first points to the structure management page, so a missing syncId redirects
   * there. Once the checks pass, it switches to this structure's sync list. The order matters:
   * requireSynchronizationAllowed reads myStructure, which initFields must load first.
   */
  protected String action() throws ResultException {
    requireStructureAccessible();
    setManageStructureAsReturnUrl();
    if (mySynchronizerId <= 0) {
      return getRedirect();
    }
    initFields();
    requireSynchronizationAllowed();
    requireStructureUnarchived();
    setSyncListAsReturnUrl();
    return actionManageSync();
  }

  protected abstract String actionManageSync() throws ResultException;

  /**
   * The structure is fetched with ADMIN as the required level, so a user without admin rights gets
   * the "nostructure" error rather than the page. An unknown synchronizer id gives the "nosync"
   * error.
   */
  protected void initFields() throws ResultException {
    mySynchronizer = mySyncManager.getInstalledSynchronizer(mySynchronizerId);
    if (mySynchronizer == null) {
      throw new ResultException("error", getText("s.manage.perm.error.nosync", mySynchronizerId));
    }
    myStructureId = mySynchronizer.getStructureId();
    try {
      myStructure = myStructureManager.getStructure(myStructureId, PermissionLevel.ADMIN);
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

  protected String getRedirectToSyncList() {
    setSyncListAsReturnUrl();
    return getRedirect();
  }

  /**
   * Records the synchronizer's structure as recently used by the current user.
   */
  protected void makeStructureCurrent() {
    myRecentsManager.markStructureRecent(StructureAuth.getUser(), myStructureId);
  }

  @HtmlSafe
  public String getInstanceDescription() {
    return htmlEncode(getSyncInstanceDescription(mySynchronizer));
  }

  public List<String> getInstanceDetails() {
    return getSyncInstanceDetails(mySynchronizer);
  }

  /**
   * Escaped for the same reason as the instance description.
   */
  @HtmlSafe
  public String getStructureName() {
    return htmlEncode(myStructure.getName());
  }

  /**
   * Both conditions must hold: the user has ADMIN on the structure and is allowed to run
   * synchronization in general. Otherwise the request ends with the "securitybreach" result.
   */
  protected void requireSynchronizationAllowed() throws ResultException {
    boolean isStructureAdmin = myStructure.getEffectivePermission().includes(PermissionLevel.ADMIN);
    boolean isSynchronizationAllowed = myHelper.isSynchronizationAllowed(StructureAuth.getUser());
    if (isStructureAdmin && isSynchronizationAllowed) {
      return;
    }
    throw new ResultException("securitybreach");
  }

  /**
   * Throws a ResultException if the structure is archived. Use this for actions that should never be possible on an
   * archived structure. The structure is only checked once it has been loaded, so call this method <b>after</b>
   * #initFields().
   */
  protected void requireStructureUnarchived() throws ResultException {
    if (myStructure != null && myStructure.isArchived()) {
      throw new ResultException("error", getText("s.manage.perm.error.archived"));
    }
  }


}
