/*
 * Starts a one-off resynchronisation of a structure's synchronizer in a chosen direction, and can
 * switch autosync on at the same time. On first display it preselects a direction from what the
 * synchronizer supports. On submit it maps the form value "TO" to INBOUND and "FROM" to OUTBOUND,
 * rejects any other value or an unsupported direction, schedules the resync job through the sync
 * manager, labels the job's feedback and redirects to the job page. initFields records whether
 * autosync is already on so the form can show it.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.StructureSynchronizerModuleDescriptor;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import webwork.action.ResultException;

public class StructureResync extends ManageStructureSyncActionSupport {
  /**
   * Form value: only "TO" or "FROM" is accepted on submit.
   */
  private String myDirection = null;
  /**
   * myEnable is the user's request to turn autosync on; myEnabled is the state already stored for
   * this sync instance.
   */
  private boolean myEnable;
  private boolean myEnabled;
  private final StructureJobManager myJobManager;

  public StructureResync(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager, StructureJobManager jobManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
    myJobManager = jobManager;
  }

  protected String actionManageSync() throws ResultException {
    if (isExecuted())
      return actionExecuted();
    StructureSynchronizer synchronizer = getSyncInstance().getSynchronizer();
    // "FROM" is chosen only when outbound is supported and inbound is not; any other case, even
    // neither being supported, defaults to "TO".
    if (!synchronizer.isDirectionSupported(SyncDirection.INBOUND) && synchronizer.isDirectionSupported(SyncDirection.OUTBOUND))
      myDirection = "FROM";
    else
      myDirection = "TO";
    return SUCCESS;
  }

  protected void initFields() throws ResultException {
    super.initFields();
    myEnabled = mySyncManager.isAutosyncEnabled(getSyncId());
  }

  private String actionExecuted() throws ResultException {
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    final SyncDirection direction;
    // Any other value, including null, returns SUCCESS with a field error so the form is shown
    // again.
    if ("TO".equals(myDirection))
      direction = SyncDirection.INBOUND;
    else if ("FROM".equals(myDirection))
      direction = SyncDirection.OUTBOUND;
    else {
      addError("direction", getText("s.sync.error.baddir"));
      return SUCCESS;
    }
    final SyncInstance syncInstance = getSyncInstance();
    StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
    // The posted direction is checked again against the synchronizer, since the form value comes
    // from the request.
    if (!synchronizer.isDirectionSupported(direction)) {
      addError("direction", getText("s.sync.error.baddir"));
      return SUCCESS;
    }
    long jobId;
    try {
      // Returns the id of the scheduled job; myEnable is passed so the job can also turn autosync
      // on.
      jobId = mySyncManager.resync(syncInstance.getInstanceId(), direction, myEnable);
      // Records the current user as managing user, adds a button back to this structure's sync
      // page and names the job with the synchronizer's description of its parameters.
      myJobManager.getFeedback(jobId)
        .addManagingUser(myHelper.getUser())
        .addButton(getText("s.manage.title.singular"), "StructureSync.jspa?id=" + getStructureId())
        .setJobName("s.sync.job.name", new Object[]{syncInstance.getSynchronizer().getConfigDescription(syncInstance.getParameters())});
    } catch (StructureSynchronizerException e) {
      // A scheduling failure ends the action with the ERROR result and the exception's message.
      throw new ResultException(ERROR, getText("s.sync.error.scheduling", e.getMessage()));
    }
    return getRedirectToJob(jobId);
  }

  public String getDirection() {
    return myDirection;
  }

  public void setDirection(String direction) {
    myDirection = direction;
  }

  /**
   * true means INBOUND, matching "TO"; false when there is no sync instance.
   */
  public boolean isDirectionSupported (boolean to) {
    SyncInstance synchronizer = getSyncInstance();
    if (synchronizer == null) return false;
    return synchronizer.getSynchronizer().isDirectionSupported(to ? SyncDirection.INBOUND : SyncDirection.OUTBOUND);
  }

  @HtmlSafe
  public String getDirectionDescription(boolean to) {
    SyncInstance synchronizer = getSyncInstance();
    if (synchronizer == null) {
      return "";
    }
    StructureSynchronizerModuleDescriptor descriptor = synchronizer.getSynchronizer().getDescriptor();
    return to ? descriptor.getInboundDescription() : descriptor.getOutboundDescription();
  }

  public boolean isEnable() {
    return myEnable;
  }

  public void setEnable(boolean enable) {
    myEnable = enable;
  }

  public boolean isEnabled() {
    return myEnabled;
  }
}
