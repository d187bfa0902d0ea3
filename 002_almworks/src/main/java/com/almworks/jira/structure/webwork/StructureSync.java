/*
 * Lists the synchronizers installed on one structure and installs new ones. action() requires an
 * authenticated user and access to the structure, then loads the structure data together with its
 * installed synchronizers. It then branches. created=true looks up the just-installed instance by
 * syncId to show a confirmation. create=true shows the parameter form or, on submit, installs the
 * synchronizer and redirects back with created=true. Any other request renders the list. Only
 * modules that are available and support autosync are treated as suitable for this action.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.StructureFunc;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.Collections;
import java.util.List;

import webwork.action.ResultException;

@SuppressWarnings("UnusedDeclaration")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureSync extends SyncSelectedStructureActionSupport {
  private static final String CREATED = "created";

  private long mySyncId;
  private List<SyncInstance> myActiveSynchronizers;
  private SyncInstance myInstalledSynchronizer;

  public StructureSync(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager, PluginAccessor pluginAccessor)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager, pluginAccessor);
  }

  @Override
  protected String action() throws ResultException {
    // Unauthenticated users get the securitybreach result before any structure data is read.
    if (!myHelper.isAuthenticated())
      return "securitybreach";

    requireStructureAccessible();
    initAction();
    readStructureData();

    // The created branch consumes the redirect built in actionCreateExecuted; if no installed
    // synchronizer has the given syncId, the request falls through to the plain list.
    if (getBoolean(CREATED)) {
      myInstalledSynchronizer =
        StructureFunc.SYNCHRONIZER_INSTANCE_ID.find(myActiveSynchronizers, mySyncId);
      if (myInstalledSynchronizer != null)
        return CREATED;
    } else if (getBoolean("create"))
      return actionCreate();
    return SUCCESS;
  }

  @Override
  protected boolean isModuleSuitableForAction(StructureSynchronizer m) {
    return m.isAvailable() && m.isAutosyncSupported();
  }

  @Override
  protected void readStructureData() {
    super.readStructureData();
    // Runs after the base class's read and fills the list used by the created lookup and by the
    // page.
    myActiveSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
  }

  // create interface ----------------------------------------------------------------

  private String actionCreate() throws ResultException {
    initDescriptor();
    if (isExecuted())
      return actionCreateExecuted();
    else {
      // A first, non-submitted create request shows the form filled with default parameters.
      myUseDefaultParameters = true;
      return "form";
    }
  }

  private String actionCreateExecuted() throws ResultException {
    // The token is checked before the cookie update and the install, so a request without a valid
    // token changes nothing.
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    Object params = createParams();
    try {
      myInstalledSynchronizer = mySyncManager.installSynchronizer(getSelectedModule(), getId(), params, StructureAuth.getUser());
    } catch (StructureSynchronizerException e) {
      String errorMessage = e.getMessage();
      if (e.getCause() != null)
        errorMessage = errorMessage + " (" + e.getCause().getMessage() + ")";
      addErrorMessage(getText("s.manage.addsync.error.install", errorMessage));
      return "form";
    }
    // A null result from installSynchronizer also counts as a failure and keeps the form open.
    if (myInstalledSynchronizer == null) {
      addErrorMessage(getText("s.manage.addsync.error.install", "null synchronizer"));
      return "form";
    }
    // The redirect carries created=true and the new id, which WebWork binds back through setSyncId
    // on the next request.
    setDefaultReturnUrl("/secure/StructureSync.jspa?id=" + myStructureId + "&" + CREATED + "=true&syncId=" + myInstalledSynchronizer.getId());
    return getRedirect();
  }

  // getters/setters -------------------------------------------------------------

  public long getSyncId() {
    return mySyncId;
  }

  public void setSyncId(long syncId) {
    mySyncId = syncId;
  }

  public List<SyncInstance> getActiveSynchronizers() {
    // Never returns null, so the page can iterate even when readStructureData has not run.
    return myActiveSynchronizers == null ? Collections.<SyncInstance>emptyList() : myActiveSynchronizers;
  }

  public SyncInstance getInstalledSynchronizer() {
    return myInstalledSynchronizer;
  }

  public boolean isEnabled(SyncInstance synchronizer) {
    if (synchronizer == null)
      return false;
    // A null instance gives false; otherwise the sync manager is asked by the instance id.
    return mySyncManager.isAutosyncEnabled(synchronizer.getId());
  }

  public boolean isEditable(SyncInstance instance) {
    // Editing is allowed exactly when the instance and its synchronizer module are available.
    return isAvailable(instance);
  }

  public boolean isAvailable(SyncInstance instance) {
    // False when the instance is null or its synchronizer module cannot be resolved.
    if (instance == null)
      return false;
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    if (synchronizer == null)
      return false;
    return synchronizer.isAvailable();
  }

  public String getUserKey(SyncInstance synchronizer) {
    if (synchronizer == null)
      return "";
    return synchronizer.getUserKey();
  }

  public String getNewSyncUserKey() {
    return StructureAuth.getUserKey();
  }
}
