/*
 * Export side of the shared import/export action: passes false for the parent constructor's
 * boolean argument and supplies export-specific error text and the background process name,
 * leaving all other work to StructureImportExport.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.process.ProcessHandleManager;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizerException;
import com.almworks.jira.structure.services2g.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

public class StructureExport extends StructureImportExport {  
  public StructureExport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager, StructureRecentsManager recentsManager,
    ProcessHandleManager handlerManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, false, recentsManager, handlerManager);
  }

  protected String getErrorMessage(StructureSynchronizerException e) {
    return getText("s.manage.export.error", e.getMessage());
  }

  /**
   * Returns the i18n key, not resolved text.
   */
  protected String getProcessName() {
    return "s.manage.export.jobname";
  }
}
