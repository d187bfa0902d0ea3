package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;

import org.jetbrains.annotations.Nullable;

/**
 * An installed synchronizer as the structure management pages show it; what depends on the viewer (enabled,
 * editable, descriptions) the action answers for a given info.
 */
public class SyncInstanceInfo {
  private final SyncInstance myInstance;

  public SyncInstanceInfo(SyncInstance instance) {
    myInstance = instance;
  }

  public SyncInstance getSyncInstance() {
    return myInstance;
  }

  public long getId() {
    return myInstance.getId();
  }

  public String getUserKey() {
    return myInstance.getUserKey();
  }

  /**
   * The synchronizer of the instance, or null when its module is not available.
   */
  @Nullable
  public SynchronizerInfo getSynchronizer() {
    // A new SynchronizerInfo is made on each call, so two calls never return the same object; the
    // null check keeps an unavailable module from failing the page.
    StructureSynchronizer synchronizer = myInstance.getSynchronizer();
    return synchronizer == null ? null : new SynchronizerInfo(synchronizer);
  }
}
