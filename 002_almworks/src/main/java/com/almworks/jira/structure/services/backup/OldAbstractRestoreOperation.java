/*
 * Base for restore operations driven by OldBackupXMLReaderCallback, implementing only the
 * beforeRead and afterRead hooks. beforeRead degrades the plugin by destroying the perspective
 * manager, and afterRead restarts the Structure plugin if degradation happened. The myDegraded
 * flag makes degrade idempotent, so the manager is destroyed at most once per operation.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services2g.perspective.AOBasedPerspectiveManager;
import com.almworks.jira.structure.structure2x.StructureBackendOperation;
import com.almworks.jira.structure.util.PluginRestarter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OldAbstractRestoreOperation implements OldBackupXMLReaderCallback {
  protected static final Logger logger = LoggerFactory.getLogger(OldAbstractRestoreOperation.class);

  protected final StructureManager myStructureManager;
  protected final StructureFavoriteManager myFavoriteManager;
  protected final StructureViewManager myViewManager;
  protected final AOBasedPerspectiveManager myPerspectiveManager;

  /**
   * Never cleared in this class once set; afterRead uses it to decide whether a plugin restart is
   * needed.
   */
  protected boolean myDegraded;

  public OldAbstractRestoreOperation(StructureManager structureManager, StructureFavoriteManager favoriteManager,
    StructureViewManager viewManager, AOBasedPerspectiveManager perspectiveManager)
  {
    myFavoriteManager = favoriteManager;
    myStructureManager = structureManager;
    myViewManager = viewManager;
    myPerspectiveManager = perspectiveManager;
  }

  protected void degrade() {
    if (myDegraded)
      return;
    // The flag is set before destroy, so even if destroy throws, the operation counts as degraded
    // and afterRead still restarts the plugin.
    myDegraded = true;
    try {
      myPerspectiveManager.destroy();
    } catch (Exception e) {
      // A failure to destroy is logged and swallowed, so the restore continues.
      logger.error("Cannot stop perspective manager", e);
    }
  }

  @Override
  public void beforeRead() {
    degrade();
  }

  protected <T> T safeExecute(String story, final StructureBackendOperation<T> op) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void afterRead() {
    if (myDegraded) {
      logger.warn(this + " finished, restarting plugin");
      // Restarts by the plugin key, which brings back what degrade destroyed.
      PluginRestarter.restart("com.almworks.jira.structure");
    }
  }
}
