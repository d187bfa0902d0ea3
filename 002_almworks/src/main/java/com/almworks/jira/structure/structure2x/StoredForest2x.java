package com.almworks.jira.structure.structure2x;

/** A 2.x structure's forest with the structure id and the forest version it was stored under. */
public class StoredForest2x {
  private final long myStructureId;
  private final int myVersion;
  private final Structure2xForest myForest;

  /**
   * Values are kept as given. Schema.getForest passes a version of at least 1 and a non-null
   * forest.
   */
  public StoredForest2x(long structureId, int version, Structure2xForest forest) {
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

  public Structure2xForest getForest() {
    return myForest;
  }
}
