/*
 * Web action that lists a structure's automatic synchronizers and creates new ones. action checks
 * authentication and structure access and loads the structure with its installed synchronizers. It
 * then does one of three things: confirms a just-created synchronizer (created=true with syncId),
 * shows or submits the creation form (create=true), or shows the list. A successful submit
 * installs the synchronizer through the sync manager and redirects back with created and syncId.
 * The confirmation is therefore rendered by a fresh request that finds the new instance among the
 * installed ones. Getters wrap SyncInstance objects in SyncInstanceInfo for the page.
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
import java.util.stream.Collectors;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureSync extends SyncSelectedStructureActionSupport {
  // Used both as the request flag and as the result name of the confirmation view.
  private static final String CREATED = "created";
  // Filled from the syncId request parameter that the redirect in actionCreateExecuted puts in the
  // URL.
  private long mySyncId;

  private List<SyncInstance> myActiveSynchronizers;
  // Set either by the lookup on the created path or from the result of installSynchronizer.
  private SyncInstanceInfo myInstalledSynchronizer;

  public StructureSync(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager,
    StructureSyncManager syncManager, StructureRecentsManager recentsManager, PluginAccessor pluginAccessor) {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager, pluginAccessor);
  }

  @Override
  protected String action() throws ResultException {
    // Anonymous users get the securitybreach result before any structure data is read.
    if (!myHelper.isAuthenticated())
      return "securitybreach";

    requireStructureAccessible();
    initAction();
    // Must run before the created lookup, because it fills myActiveSynchronizers.
    readStructureData();

    if (getBoolean(CREATED)) {
      // If syncId is not among this structure's installed synchronizers, for example because it
      // was removed or belongs to another structure, the page falls back to the plain list.
      SyncInstance syncInstance = StructureFunc.SYNCHRONIZER_INSTANCE_ID.find(myActiveSynchronizers, mySyncId);
      myInstalledSynchronizer = syncInstance != null ? new SyncInstanceInfo(syncInstance) : null;
      if (myInstalledSynchronizer != null)
        return CREATED;
      return SUCCESS;
    } else if (getBoolean("create"))
      return actionCreate();
    else
      return SUCCESS;
  }

  @Override
  protected boolean isModuleSuitableForAction(StructureSynchronizer m) {
    // Only modules that are available and support autosync are offered for creation.
    return m.isAvailable() && m.isAutosyncSupported();
  }

  @Override
  protected void readStructureData() {
    super.readStructureData();
    myActiveSynchronizers = mySyncManager.getInstalledSynchronizersForStructure(myStructureId);
  }

  private String actionCreate() throws ResultException {
    // Runs before both branches, so the form display and the install share the same selected
    // module.
    initDescriptor();
    if (isExecuted())
      return actionCreateExecuted();
    else {
      // On first display the form is filled with default parameters rather than request values.
      myUseDefaultParameters = true;
      return "form";
    }
  }

  private String actionCreateExecuted() throws ResultException {
    // The XSRF check comes before the cookie update and the install, so a rejected request changes
    // nothing.
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    Object params = createParams();
    try {
      SyncInstance syncInstance = mySyncManager.installSynchronizer(getSelectedModule(), getId(), params, StructureAuth.getUser());
      myInstalledSynchronizer = new SyncInstanceInfo(syncInstance);
    } catch (StructureSynchronizerException e) {
      // The message gets its cause appended in parentheses, e.g. "Install failed (Project not
      // found)", and the form is shown again with that error.
      String errorMessage = e.getMessage();
      if (e.getCause() != null)
        errorMessage += " (" + e.getCause().getMessage() + ")";
      addErrorMessage(getText("s.manage.addsync.error.install", errorMessage));
      return "form";
    }
    // The URL carries the structure id, created=true and the new instance id, which action uses on
    // the next request to show the confirmation.
    setDefaultReturnUrl("/secure/StructureSync.jspa?id=" + myStructureId + "&" + CREATED + "=true&syncId=" + myInstalledSynchronizer.getId());
    return getRedirect();
  }

  public long getSyncId() {
    return mySyncId;
  }

  public void setSyncId(long syncId) {
    mySyncId = syncId;
  }

  public List<SyncInstanceInfo> getActiveSynchronizers() {
    // The field is null until readStructureData runs, so an empty list is returned instead;
    // otherwise each call builds a new wrapper list.
    return myActiveSynchronizers == null ? Collections.emptyList() : toSyncInstanceInfos(myActiveSynchronizers);
  }

  public SyncInstanceInfo getInstalledSynchronizer() {
    return myInstalledSynchronizer;
  }

  public boolean isEnabled(SyncInstanceInfo instance) {
    return mySyncManager.isAutosyncEnabled(instance.getId());
  }

  public boolean isEditable(SyncInstanceInfo instance) {
    // An instance is editable exactly when it is available.
    return isAvailable(instance);
  }

  public boolean isAvailable(SyncInstanceInfo instance) {
    SynchronizerInfo synchronizer = instance.getSynchronizer();
    // An instance without synchronizer info counts as unavailable.
    return synchronizer == null ? false : synchronizer.isAvailable();
  }

  public String getNewSyncUserKey() {
    // Key of the current user, the same user passed to installSynchronizer.
    return StructureAuth.getUserKey();
  }

  private List<SyncInstanceInfo> toSyncInstanceInfos(List<SyncInstance> syncInstances) {
    return syncInstances.stream().map(SyncInstanceInfo::new).collect(Collectors.toList());
  }
}
