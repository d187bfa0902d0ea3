package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;

/**
 * A synchronizer module as the structure management pages show it.
 */
public class SynchronizerInfo {
  private final StructureSynchronizer mySynchronizer;

  public SynchronizerInfo(StructureSynchronizer synchronizer) {
    mySynchronizer = synchronizer;
  }

  public boolean isAvailable() {
    return mySynchronizer.isAvailable();
  }

  /**
   * The descriptor is read on every call and dereferenced, so it must not be null.
   */
  public String getLabel() {
    return mySynchronizer.getDescriptor().getLabel();
  }
}
