/*
 * Unarchives a structure through the shared archiving base class, after an XSRF check. If the base
 * class reports installed synchronizers, the "success" view is rendered rather than a redirect to
 * the return URL.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET})
public class StructureUnarchive extends StructureArchivingActionSupport {
  public StructureUnarchive(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, AOBasedSyncManager syncManager, StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, recentsManager);
  }

  protected String actionArchive() throws ResultException {
    requireXsrfChecked();
    // false is passed to changeArchivedState, so this action clears the archived state instead of
    // setting it.
    changeArchivedState(false);
    if (hasInstalledSynchronizers())
      return "success";
    return getRedirect();
  }
}
