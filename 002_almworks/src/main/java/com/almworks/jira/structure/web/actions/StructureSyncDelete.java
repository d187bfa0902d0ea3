/*
 * Removes a synchronizer from a structure. The first request shows a confirmation page; the
 * submitted one passes the XSRF check, updates the current-structure cookie, uninstalls the
 * instance named by the sync id and redirects to the structure's synchronizer list.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

public class StructureSyncDelete extends ManageStructureSyncActionSupport {
  public StructureSyncDelete(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
  }

  protected String actionManageSync() throws ResultException {
    if (isExecuted()) {
      return actionExecuted();
    }
    return SUCCESS;
  }

  private String actionExecuted() throws ResultException {
    requireXsrfChecked();
    updateCurrentStructureInCookie();
    // Uninstalls by instance id, the one the base class reads from the request.
    mySyncManager.uninstallSynchronizer(getSyncId());
    return getRedirectToSyncList();
  }
}
