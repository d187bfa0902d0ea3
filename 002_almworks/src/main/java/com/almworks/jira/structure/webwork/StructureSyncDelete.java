/*
 * Confirms and performs the removal of one synchronizer from a structure. A plain request shows
 * the confirmation page. An executed one checks the XSRF token, makes the structure current,
 * uninstalls the synchronizer named by getSyncId() and redirects to the structure's synchronizer
 * list.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureSyncDelete extends ManageStructureSyncActionSupport {
  public StructureSyncDelete(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
  }

  @Override
  protected String actionManageSync() throws ResultException {
    if (isExecuted())
      return actionExecuted();
    return SUCCESS;
  }

  private String actionExecuted() throws ResultException {
    // The token check comes before any state change, so a request without a valid token uninstalls
    // nothing.
    requireXsrfChecked();
    makeStructureCurrent();

    mySyncManager.uninstallSynchronizer(getSyncId());
    return getRedirectToSyncList();
  }
}
