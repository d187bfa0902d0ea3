/*
 * Runs a one-off synchronization of the selected structure in a fixed direction as a background
 * job. action() goes through these steps: authentication, structure access, init, sync permission
 * and reading the structure data. If no sync type is chosen it returns SUCCESS. On a first,
 * unexecuted visit it shows the form with default parameters. Otherwise it checks XSRF, builds the
 * parameters and asks the sync manager for a single resync. It then decorates the job's feedback
 * and redirects to the job page. Subclasses choose the direction and the error text.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.job.StructureJobFeedback;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

public abstract class StructureImportExport extends SyncSelectedStructureActionSupport {
  private final SyncDirection myDirection;
  private final StructureJobManager myJobManager;

  public StructureImportExport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager, StructureJobManager jobManager, SyncDirection direction) {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
    myDirection = direction;
    myJobManager = jobManager;
  }

  @Override
  protected String action() throws ResultException {
    // Unauthenticated users get the securitybreach result before any structure is looked up.
    if (!myHelper.isAuthenticated())
      return "securitybreach";
    requireStructureAccessible();
    initAction();
    requireSynchronizationAllowed();
    readStructureData();
    // With no sync type chosen there is nothing to run, so the plain SUCCESS page is shown.
    if (mySynctype == null)
      return SUCCESS;
    initDescriptor();
    // A request that was not submitted only renders the form with default parameters, so the XSRF
    // check below applies only to executing requests.
    if (!isExecuted()) {
      myUseDefaultParameters = true;
      return "form";
    }
    requireXsrfChecked();

    updateCurrentStructureInCookie();
    Object params = createParams();

    try {
      // resyncOnce returns the new job's id. That id is used to fetch the job's feedback, add
      // buttons to it and build the redirect.
      long jobId = mySyncManager.resyncOnce(getSelectedModule(), params, getId(), myHelper.getUser(), myDirection);
      setupFeedback(myJobManager.getFeedback(jobId));
      return getRedirectToJob(jobId);
    } catch (StructureSynchronizerException e) {
      // A synchronizer failure is reported on the same form instead of aborting the action.
      addErrorMessage(getErrorMessage(e));
    }
    return "form";
  }

  protected abstract String getErrorMessage(StructureSynchronizerException e);

  /**
   * Does nothing by default; subclasses override it to add their own preconditions.
   */
  protected void checkRequirements() throws ResultException {
  }

  @Override
  protected boolean isModuleSuitableForAction(StructureSynchronizer m) {
    // Only synchronizers that are available and support this action's direction count as suitable.
    return m.isAvailable() && m.isDirectionSupported(myDirection);
  }

  protected void setupFeedback(StructureJobFeedback feedback) {
    // The buttons lead back to the board for this structure id and to the structure management
    // page.
    feedback.addButton(getText("s.manage.op.open-structure"), "StructureBoard.jspa?s=" + getId());
    feedback.addButton(getText("s.manage.title.singular"), "ManageStructure.jspa");
  }

  @Override
  protected void requireSynchronizationAllowed() throws ResultException {
    // Throwing ResultException ends the action with the same securitybreach result used for
    // unauthenticated users.
    if (!isSynchronizationAllowed())
      throw new ResultException("securitybreach");
  }
}
