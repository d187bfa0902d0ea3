/*
 * Takes a structure out of the archive after the XSRF check. It then shows the success view or
 * redirects.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

public class StructureUnarchive extends StructureArchivingActionSupport {

  public StructureUnarchive(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager) {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager);
  }

  protected String actionArchive() throws ResultException {
    requireXsrfChecked();
    changeArchivedState(false);
    // When the structure has installed synchronizers, the success view is rendered instead of the
    // redirect.
    if (hasInstalledSynchronizers()) return SUCCESS;
    return getRedirect();
  }
}
