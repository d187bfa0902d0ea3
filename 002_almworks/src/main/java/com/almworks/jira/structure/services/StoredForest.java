/*
 * Bundles a structure id, a forest version and the forest, as passed to and returned from the
 * backend's saveForest and loadForest calls.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.forest.Forest;

public class StoredForest {
  private final long myStructureId;
  private final int myVersion;
  private final Forest myForest;

  public StoredForest(long structureId, int version, Forest forest) {
    myStructureId = structureId;
    myVersion = version;
    myForest = forest;
  }

  public long getStructureId() {
    return myStructureId;
  }

  public int getVersion() {
    return myVersion;
  }

  public Forest getForest() {
    return myForest;
  }

  /**
   * The copy gets the result of Forest.copy() along with the same id and version.
   */
  public StoredForest copy() {
    return new StoredForest(myStructureId, myVersion, myForest.copy());
  }
}
