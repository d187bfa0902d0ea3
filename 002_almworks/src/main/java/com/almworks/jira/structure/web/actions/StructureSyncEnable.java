/*
 * Switches autosync on or off for one synchronizer, based on the enable request parameter, then
 * returns to the sync list.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

public class StructureSyncEnable extends ManageStructureSyncActionSupport {
  /**
   * The default of -1 means no change. Only 0 (off) and 1 (on) reach the sync manager; any other
   * value just redirects to the list.
   */
  private int myEnable = -1;

  public StructureSyncEnable(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager) {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
  }

  protected String actionManageSync() throws ResultException {
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    if (myEnable == 0 || myEnable == 1) {
      try {
        mySyncManager.setAutosyncEnabled(getSyncId(), myEnable == 1);
      } catch (StructureSynchronizerException e) {
        // A failure in the manager becomes an error result instead of the redirect.
        throw new ResultException("error", getText("s.manage.sync.error.set-autosync", e.getMessage()));
      }
    }
    return getRedirectToSyncList();
  }

  public int getEnable() {
    return myEnable;
  }

  public void setEnable(int enable) {
    myEnable = enable;
  }
}
