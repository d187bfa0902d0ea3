/*
 * Makes the shared import/export action pull data in by fixing the sync direction to INBOUND. It
 * supplies the import-specific error text and job name that the base action() uses when starting
 * or failing a run. It also declares an import precondition that the structure must be unarchived.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.services.DefaultStructureJobFeedback;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

public class StructureImport extends StructureImportExport {
  public StructureImport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager, StructureSyncManager syncManager, StructureJobManager jobManager) {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, jobManager, SyncDirection.INBOUND);
  }

  @Override
  protected String getErrorMessage(StructureSynchronizerException e) {
    // Puts the synchronizer exception's own message into the localized import error text, which
    // the base action() shows on the redisplayed form.
    return getText("s.manage.import.error", e.getMessage());
  }

  @Override
  protected void checkRequirements() throws ResultException {
    // Unlike the base default, which checks nothing, an import demands that the structure is not
    // archived.
    requireStructureUnarchived();
  }

  protected void setupFeedback(DefaultStructureJobFeedback feedback) {
    // The base buttons are added first, and then the import job name key is set on the same
    // feedback object.
    super.setupFeedback(feedback);
    feedback.setJobName("s.manage.import.jobname");
  }
}
