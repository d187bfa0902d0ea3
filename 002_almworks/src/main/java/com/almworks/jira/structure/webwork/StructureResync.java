/*
 * Serves the resync page for one structure synchronizer and, on submit, schedules the resync as a
 * tracked process. For display, initFields records whether autosync is enabled and whether the
 * index is consistent, and getPossibleEffects lists the synchronizer's described effects. On an
 * executed request, actionExecuted checks XSRF, builds a process handle whose page links back to
 * the structure's sync page, and passes the handle's id to the sync manager. It then redirects to
 * that process.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.process.ProcessHandleManagerImpl;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.structure.commons.lucene.IndexConsistencyChecker;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureResync extends ManageStructureSyncActionSupport {
  private final ProcessHandleManagerImpl myProcessHanleManager;
  private final IndexConsistencyChecker myIndexConsistencyChecker;

  // The enable flag comes from the submitted form and is passed to resync. The enabled flag holds
  // the current autosync state shown on the page.
  private boolean myEnable;
  private boolean myEnabled;
  private boolean myIndexConsistent;

  public StructureResync(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager, StructureRecentsManager recentsManager,
    ProcessHandleManagerImpl processHanleManager, IndexConsistencyChecker indexConsistencyChecker)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
    myProcessHanleManager = processHanleManager;
    myIndexConsistencyChecker = indexConsistencyChecker;
  }

  @Override
  protected String actionManageSync() throws ResultException {
    if (isExecuted()) {
      return actionExecuted();
    }
    return "success";
  }

  @Override
  protected void initFields() throws ResultException {
    // The base fields are initialised first, then the autosync state for the sync id and the index
    // consistency flag are recorded.
    super.initFields();
    myEnabled = mySyncManager.isAutosyncEnabled(getSyncId());
    myIndexConsistent = myIndexConsistencyChecker.isConsistent();
  }

  private String actionExecuted() throws ResultException {
    requireXsrfChecked();
    makeStructureCurrent();

    SyncInstance syncInstance = getSyncInstance();
    StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
    // When the synchronizer module is unavailable, an error is added and the form is shown again
    // instead of scheduling anything.
    if (synchronizer == null) {
      addError("direction",
        getText("s.sync.error.synchronizer-unavailable", String.valueOf(syncInstance.getId()), syncInstance.getSynchronizerModuleKey()));
      return "success";
    }

    ProcessDisplayParameters displayParameters = new ProcessDisplayParameters.Builder().withProcessName("s.sync.job.name",
      synchronizer.getConfigDescription(syncInstance.getParameters()))
      .addButton("StructureSync.jspa?id=" + getStructureId(), "s.manage.title.singular")
      .build();
    ProcessHandle processHandle = myProcessHanleManager.createNew(StructureAuth.getUser(), displayParameters);
    // Scheduling failures are turned into an error result that carries the synchronizer's message.
    try {
      mySyncManager.resync(syncInstance.getId(), myEnable, processHandle.getId());
    } catch (StructureSynchronizerException e) {
      throw new ResultException("error", getText("s.sync.error.scheduling", e.getMessage()));
    }
    return getRedirectToProcess(processHandle.getId());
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

  public boolean isIndexConsistent() {
    return myIndexConsistent;
  }

  // Returns an empty list both when the synchronizer is unavailable and when it reports no
  // effects, so callers never receive null.
  @NotNull
  public List<String> getPossibleEffects() {
    SyncInstance syncInstance = getSyncInstance();
    StructureSynchronizer synchronizer = syncInstance.getSynchronizer();
    if (synchronizer == null) {
      return Collections.emptyList();
    } else {
      List<String> effects = synchronizer.getPossibleResyncEffects(syncInstance.getParameters());
      return effects != null ? effects : Collections.emptyList();
    }
  }
}
