/*
 * Lists the synchronizers installed on a structure and installs new ones. After login and access
 * checks it loads the structure and its installed synchronizers, then takes one of three paths.
 * With "create" it shows the setup form, or on submit installs the selected module and redirects
 * back with "created" and the new syncId. With "created" it looks up that instance among the
 * installed ones to show a confirmation, falling back to the plain list if it is not found. Only
 * available modules that support autosync are offered.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.Collections;
import java.util.List;

import webwork.action.ResultException;

public class StructureSync extends SyncSelectedStructureActionSupport {
  /**
   * Used both as a request flag and as the result name for the confirmation view.
   */
  private static final String CREATED = "created";
  private long mySyncId;
  private List<SyncInstance> myActiveSynchronizers;
  private SyncInstance myInstalledSynchronizer;

  public StructureSync(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
  }

  protected String action() throws ResultException {
    // Anonymous users get "securitybreach" before any structure access check.
    if (!myHelper.isAuthenticated())
      return "securitybreach";

    requireStructureAccessible();
    initAction();
    readStructureData();

    if (getBoolean(CREATED)) {
      // The redirect after install carries the new instance id in syncId; null when no installed
      // synchronizer has that id.
      myInstalledSynchronizer = StructureFunc.SYNCHRONIZER_INSTANCE_ID.find(myActiveSynchronizers, mySyncId);
      if (myInstalledSynchronizer != null) {
        return CREATED;
      }
      return SUCCESS;
    } else if (getBoolean("create")) {
      return actionCreate();
    } else {
      return SUCCESS;
    }
  }

  protected boolean isModuleSuitableForAction(StructureSynchronizer m) {
    // Restricts the offered modules to those that are available and support autosync.
    return m.isAvailable() && m.isAutosyncSupported();
  }

  protected void readStructureData() {
    super.readStructureData();
    myActiveSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
  }

  private String actionCreate() throws ResultException {
    initDescriptor();
    if (isExecuted())
      return actionCreateExecuted();
    // The first display of the create form starts from the module's default parameters.
    myUseDefaultParameters = true;
    return "form";
  }

  private String actionCreateExecuted() throws ResultException {
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    Object params = createParams();
    try {
      // Installs the selected module on the structure given by getId with the form parameters,
      // owned by the current user.
      myInstalledSynchronizer = mySyncManager.installSynchronizer(getSelectedModule(), getId(), params, myHelper.getUser());
    } catch (StructureSynchronizerException e) {
      addErrorMessage(getText("s.manage.addsync.error.install", e.getMessage()));
      return "form";
    }
    // A null result is handled like a failed install, with the form shown again.
    if (myInstalledSynchronizer == null) {
      addErrorMessage(getText("s.manage.addsync.error.install", "null synchronizer"));
      return "form";
    }
    // For structure 10 and instance 7 this gives
    // /secure/StructureSync.jspa?id=10&created=true&syncId=7, which comes back through the
    // "created" branch.
    setDefaultReturnUrl("/secure/StructureSync.jspa?id=" + myStructureId + "&" + CREATED + "=true&syncId=" +
      myInstalledSynchronizer.getInstanceId());
    return getRedirect();
  }

  public long getSyncId() {
    return mySyncId;
  }

  public void setSyncId(long syncId) {
    mySyncId = syncId;
  }

  public List<SyncInstance> getActiveSynchronizers() {
    // Empty, not null, before the structure data has been read.
    return myActiveSynchronizers == null ? Collections.<SyncInstance>emptyList() : myActiveSynchronizers;
  }

  public SyncInstance getInstalledSynchronizer() {
    return myInstalledSynchronizer;
  }

  /**
   * These per-instance helpers accept null for templates and return false or an empty string for
   * it.
   */
  public boolean isEnabled(SyncInstance synchronizer) {
    if (synchronizer == null) return false;
    return mySyncManager.isAutosyncEnabled(synchronizer.getInstanceId());
  }

  public boolean isEditable(SyncInstance synchronizer) {
    if (synchronizer == null) return false;
    // An instance counts as editable only when its synchronizer implements the editable
    // synchronizer interface.
    return synchronizer.getSynchronizer() instanceof StructureEditableSynchronizer;
  }

  public boolean isAvailable(SyncInstance synchronizer) {
    if (synchronizer == null) return false;
    return synchronizer.getSynchronizer().isAvailable();
  }

  public String getUserKey(SyncInstance synchronizer) {
    if (synchronizer == null) return "";
    return synchronizer.getUserKey();
  }

  public String getNewSyncUserKey() {
    User user = getLoggedInUser();
    return StructureUtil.getUserKey(user);
  }
}
