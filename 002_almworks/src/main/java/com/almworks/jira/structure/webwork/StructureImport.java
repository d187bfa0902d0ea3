/*
 * Import action built on StructureImportExport, passing true as the base class's boolean argument.
 * It supplies the import-specific parts: the error text wrapped around a synchronizer failure, a
 * check that the structure is not archived before importing, and the i18n key that names the
 * import process.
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

import webwork.action.ResultException;

@SuppressWarnings("UnusedDeclaration") // uses reflection
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureImport extends StructureImportExport {
  public StructureImport(StructurePluginHelper helper,
    ProjectRoleManager projectRoleManager, ProjectManager projectManager,
    StructureManager structureManager, StructureSyncManager syncManager, StructureRecentsManager recentsManager,
    ProcessHandleManager handlerManager, PluginAccessor pluginAccessor)
  {
    super(helper, projectRoleManager, projectManager, structureManager, syncManager, true, recentsManager, handlerManager, pluginAccessor);
  }

  @Override
  protected String getErrorMessage(StructureSynchronizerException e) {
    // Places the exception's message inside the localized import error text.
    return getText("s.manage.import.error", e.getMessage());
  }

  @Override
  protected void checkRequirements() throws ResultException {
    // Importing is refused for an archived structure.
    requireStructureUnarchived();
  }

  @Override
  protected String getProcessName() {
    // Returns an i18n key, not translated text.
    return "s.manage.import.jobname";
  }
}
