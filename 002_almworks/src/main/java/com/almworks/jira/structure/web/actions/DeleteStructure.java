/*
 * Handles deleting one structure in two requests. A request that has not yet been executed loads
 * the selected structure and reads its data for the confirmation page. An executed request checks
 * the XSRF token, deletes the structure, removes its synchronizers and redirects. The base class
 * handles access and loading through requireStructureAccessible and initAction, and initAction
 * needs a positive id.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

public class DeleteStructure extends ManageSelectedStructureActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(DeleteStructure.class);

  private final StructureSyncManager mySyncManager;

  public DeleteStructure(StructureManager structureManager, StructurePluginHelper helper, ProjectManager projectManager,
    ProjectRoleManager roleManager, StructureSyncManager syncManager)
  {
    super(helper, roleManager, projectManager, structureManager);
    mySyncManager = syncManager;
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    initAction();
    if (!isExecuted()) {
      readStructureData();
      return "success";
    } else {
      // Set before deleting, so getRedirect leads to the all-structures list in place of the
      // manage page of a structure that no longer exists.
      setDefaultReturnUrl("/secure/ManageStructure.jspa?view=all");
      requireXsrfChecked();
      deleteStructure();
      return getRedirect();
    }
  }

  private void deleteStructure() throws ResultException {
    try {
      myStructureManager.deleteStructure(myStructureId, getLoggedInUser(), false);
      // Runs only after deleteStructure returns normally; if it throws, the synchronizers stay
      // installed and the user gets an error result with the localized message.
      mySyncManager.uninstallSynchronizersForStructure(myStructureId);
    } catch (StructureException e) {
      throw new ResultException(ERROR, getText("s.manage.delete.error", e.getLocalizedMessage()));
    }
  }


}
