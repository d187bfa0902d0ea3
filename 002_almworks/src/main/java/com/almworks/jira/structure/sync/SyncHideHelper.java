package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.db.SyncInstanceAO;
import com.almworks.structure.commons.db.AOHelper;

/**
 * Synchronizers are a feature kept out of sight unless it is switched on (the dark feature
 * {@value #SYNC_ENABLED}) or some synchronizer is installed already; then the plug-in shows them and runs the
 * synchronization worker.
 */
public class SyncHideHelper {
  static final String SYNC_ENABLED = "structure.sync.enabled";

  private final AOHelper myActiveObjects;

  public SyncHideHelper(AOHelper ao) {
    myActiveObjects = ao;
  }

  public boolean isSyncEnabledOrInstalled() {
    // Counting stored instances keeps synchronizers shown and running once one exists, even with
    // the dark feature off.
    return DarkFeatures.getBoolean(SYNC_ENABLED) || myActiveObjects.count(SyncInstanceAO.class) > 0;
  }
}
