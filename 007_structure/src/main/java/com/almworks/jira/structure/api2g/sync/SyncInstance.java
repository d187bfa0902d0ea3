package com.almworks.jira.structure.api2g.sync;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An installed synchronizer: which synchronizer, on which structure, with which parameters, run as which user.
 */
public interface SyncInstance {
  /**
   * @return persistent entity id; 0 for a one-time sync
   */
  long getInstanceId();

  /**
   * @return the synchronizer of this instance; null if it is not available
   */
  @Nullable
  StructureSynchronizer getSynchronizer();

  @NotNull
  String getSynchronizerModuleKey();

  long getStructureId();

  /**
   * @return the parameters; null means none
   */
  @Nullable
  Object getParameters();

  /**
   * @return the key of the user the sync runs as
   */
  @NotNull
  String getUserKey();
}
