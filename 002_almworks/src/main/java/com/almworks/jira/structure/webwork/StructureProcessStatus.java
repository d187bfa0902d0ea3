package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.Collections;
import java.util.List;

import webwork.action.ResultException;

/**
 * The page of a process that an action started (resync, import, export, restore, migrate, maintenance): its state,
 * how far it is, what it is doing and the links it offers. Non-admins see only the processes they manage.
 */
public class StructureProcessStatus extends StructureActionSupport {
  private final ProcessHandleManager myProcessHandleManager;

  /**
   * Taken from the request; it stays 0 when the parameter is absent.
   */
  private long myProcessId;
  private boolean myForAdmin;
  private boolean mySkipLock;
  private ProcessInfo myInfo;

  public StructureProcessStatus(StructurePluginHelper helper, ProcessHandleManager processHandleManager) {
    super(helper);
    myProcessHandleManager = processHandleManager;
  }

  /**
   * A restore or migration locks the structures while it runs; its page is asked for with skipLock and is still shown.
   */
  @Override
  protected boolean checkStopped() {
    // With skipLock the stopped check always reports false.
    return !mySkipLock && super.checkStopped();
  }

  @Override
  protected String action() throws ResultException {
    // The admin view skips the structure access check; myForAdmin is only true for admins.
    if (!myForAdmin)
      requireStructureAccessible();
    myInfo = myProcessHandleManager.getInfo(myProcessId);
    // && binds tighter than ||: the request fails when the process is unknown, or when a non-admin
    // cannot see it. Admins see every existing process, and both cases give the same error naming
    // the id.
    if (myInfo == null || !isAdmin() && !myInfo.isVisibleTo(getLoggedInUser()))
      throw new ResultException(ERROR, getText("s.job.nojob", String.valueOf(myProcessId)));
    return SUCCESS;
  }

  public long getProcessId() {
    return myProcessId;
  }

  public void setProcessId(long processId) {
    myProcessId = processId;
  }

  public void setForAdmin(boolean forAdmin) {
    // The flag only sticks for admins; a non-admin's request parameter is ignored.
    myForAdmin = forAdmin && isAdmin();
  }

  public void setSkipLock(boolean skipLock) {
    mySkipLock = skipLock;
  }

  public String getProcessName() {
    ProcessDisplayParameters parameters = myInfo == null ? null : myInfo.getParameters();
    I18nText name = parameters == null ? null : parameters.getName();
    // "" when there is no info, no display parameters or no name.
    return name == null ? "" : getText(name);
  }

  /**
   * A process not yet reported on is pending.
   */
  public ProcessStatus getStatus() {
    ProcessStatus status = myInfo == null ? null : myInfo.getStatus();
    return status == null ? ProcessStatus.PENDING : status;
  }

  public String getStatusText() {
    // The key ends with the enum name, e.g. "s.job.state.FINISHED".
    return getText("s.job.state." + getStatus().name());
  }

  public boolean isFinished() {
    return getStatus() == ProcessStatus.FINISHED;
  }

  public int getPercentComplete() {
    // -1 when no process info is loaded.
    return myInfo == null ? -1 : myInfo.getPercentComplete();
  }

  public String getActivityText() {
    I18nText activity = myInfo == null ? null : myInfo.getActivity();
    return activity == null ? "" : getText(activity);
  }

  public List<ProcessDisplayParameters.Button> getButtons() {
    ProcessDisplayParameters parameters = myInfo == null ? null : myInfo.getParameters();
    // An empty list when there are no display parameters, so the page can iterate without a null
    // check.
    return parameters == null ? Collections.emptyList() : parameters.getButtons();
  }
}
