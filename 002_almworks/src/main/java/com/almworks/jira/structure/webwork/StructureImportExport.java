package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;

import webwork.action.ResultException;

/**
 * Runs a synchronizer once on the selected structure, in one direction: import brings the host's data into the
 * structure (inbound), export writes the structure into the host (outbound). The run is a process; the action
 * redirects to its page.
 */
public abstract class StructureImportExport extends SyncSelectedStructureActionSupport {
  private final SyncDirection myDirection;
  private final ProcessHandleManager myProcessHandleManager;

  public StructureImportExport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    boolean isImport, StructureRecentsManager recentsManager, ProcessHandleManager handlerManager,
    PluginAccessor pluginAccessor)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager, pluginAccessor);
    // True means INBOUND and false OUTBOUND; isModuleSuitableForAction offers only synchronizers
    // that support this direction.
    myDirection = isImport ? SyncDirection.INBOUND : SyncDirection.OUTBOUND;
    myProcessHandleManager = handlerManager;
  }

  @Override
  protected String action() throws ResultException {
    // An anonymous user gets "securitybreach" before any structure is looked up.
    if (!myHelper.isAuthenticated())
      return "securitybreach";
    // Each check below ends the action with a ResultException: structure access, then sync
    // permission, then the subclass's own requirements, all before the structure data is read.
    requireStructureAccessible();
    initAction();
    requireSynchronizationAllowed();
    checkRequirements();
    readStructureData();
    // With no sync type chosen, only the type selection page is shown.
    if (mySynctype == null)
      return SUCCESS;
    initDescriptor();
    // The first visit, before the form is submitted, shows the form filled with default
    // parameters; only an executed submit goes on.
    if (!isExecuted()) {
      myUseDefaultParameters = true;
      return FORM;
    }
    // The XSRF check guards only the executing request, and comes before the cookie is updated or
    // a process is created.
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    Object params = createParams();

    ProcessDisplayParameters displayParameters = new ProcessDisplayParameters.Builder()
      .withProcessName(getProcessName())
      .addButton("StructureBoard.jspa?s=" + getId(), "s.manage.op.open-structure")
      .addButton("ManageStructure.jspa", "s.manage.title.singular")
      .build();
    // The handle exists before resyncOnce so the run can report to it by id; if resyncOnce throws,
    // the user gets the form back instead of the process page.
    ProcessHandle processHandle = myProcessHandleManager.createNew(StructureAuth.getUser(), displayParameters);
    try {
      mySyncManager.resyncOnce(getSelectedModule(), params, getId(), StructureAuth.getUser(), processHandle.getId());
    } catch (StructureSynchronizerException e) {
      // The form is shown again with the synchronizer's error.
      addErrorMessage(getErrorMessage(e));
      return FORM;
    }
    return getRedirectToProcess(processHandle.getId());
  }

  protected abstract String getErrorMessage(StructureSynchronizerException e);

  /**
   * The i18n key of the process name.
   */
  protected abstract String getProcessName();

  /**
   * By default there are no extra requirements; an override ends the action by throwing
   * ResultException.
   */
  protected void checkRequirements() throws ResultException {
  }

  @Override
  protected boolean isModuleSuitableForAction(StructureSynchronizer m) {
    // Only synchronizers that are available and support this action's direction are offered.
    return m.isAvailable() && m.isDirectionSupported(myDirection);
  }
}
