/*
 * The export form of the shared import/export action: it passes false for the superclass flag,
 * reports synchronizer failures with export-specific text and names its background job with an
 * export key. All other behavior comes from StructureImportExport.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizerException;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureExport extends StructureImportExport {
  public StructureExport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager,
    StructureSyncManager syncManager, StructureRecentsManager recentsManager, ProcessHandleManager handlerManager,
    PluginAccessor pluginAccessor)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, false, recentsManager, handlerManager, pluginAccessor);
  }

  @Override
  protected String getErrorMessage(StructureSynchronizerException e) {
    return getText("s.manage.export.error", e.getMessage());
  }

  @Override
  protected String getProcessName() {
    return "s.manage.export.jobname";
  }
}
