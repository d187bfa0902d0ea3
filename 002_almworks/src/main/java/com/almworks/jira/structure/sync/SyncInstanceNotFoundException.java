package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.sync.StructureSynchronizerException;

/**
 * No synchronizer instance is stored under the id.
 */
public class SyncInstanceNotFoundException extends StructureSynchronizerException {
  /**
   * The message names the id, e.g. "sync instance #42 is not found".
   */
  public SyncInstanceNotFoundException(long instanceId) {
    super("sync instance #" + instanceId + " is not found");
  }
}
