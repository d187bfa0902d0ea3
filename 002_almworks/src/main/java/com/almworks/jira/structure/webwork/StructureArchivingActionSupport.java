package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.sync.AOBasedSyncManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

/**
 * Actions that change the archived state of the structure given by {@code id}. The structure is loaded with the
 * administrator's permission (an id of 0 or below goes back to the manage page); the subclass decides the new state and
 * where to go after it is stored.
 */
public abstract class StructureArchivingActionSupport extends ManageSelectedStructureActionSupport {
  protected final AOBasedSyncManager mySyncManager;

  protected StructureArchivingActionSupport(StructurePluginHelper helper, ProjectRoleManager projectRoleManager,
    ProjectManager projectManager, StructureManager structureManager, AOBasedSyncManager syncManager,
    StructureRecentsManager recentsManager)
  {
    super(helper, projectRoleManager, projectManager, structureManager, recentsManager);
    mySyncManager = syncManager;
  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    initAction();
    return actionArchive();
  }

  protected abstract String actionArchive() throws ResultException;

  /** Sets the structure's archived state and stores it. */
  protected void changeArchivedState(boolean archived) throws ResultException {
    try {
      // setArchived returns the structure, so the save chains on it; a failed save becomes the
      // "error" result carrying the exception's localized message.
      myStructure.setArchived(archived).saveChanges();
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
  }

  /**
   * True when at least one synchronizer is installed for this action's structure id.
   */
  public boolean hasInstalledSynchronizers() {
    return !mySyncManager.getInstalledSynchronizersForStructure(myStructureId).isEmpty();
  }
}
