/*
 * Turns autosync on or off for one synchronizer from a GET link, then returns to the structure's
 * synchronizer list. After the XSRF check and making the structure current, enable=1 turns
 * autosync on and enable=0 turns it off. Any other value, including the default -1 when the
 * parameter is absent, changes nothing but still redirects.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
@SuppressWarnings("UnusedDeclaration")
public class StructureSyncEnable extends ManageStructureSyncActionSupport {
  /**
   * -1 marks that no enable parameter was bound.
   */
  private int myEnable = -1;

  public StructureSyncEnable(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
  }

  @Override
  protected String actionManageSync() throws ResultException {
    requireXsrfChecked();
    makeStructureCurrent();
    if (myEnable == 0 || myEnable == 1) {
      try {
        mySyncManager.setAutosyncEnabled(getSyncId(), myEnable == 1);
      } catch (StructureSynchronizerException e) {
        // A failure to switch ends in an error result instead of the redirect.
        throw new ResultException(ERROR, getText("s.manage.sync.error.set-autosync", e.getMessage()));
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
