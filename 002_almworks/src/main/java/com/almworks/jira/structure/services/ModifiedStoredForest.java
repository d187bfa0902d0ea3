/*
 * A working copy of a StoredForest: it holds the result of copy() on the source forest and a
 * version counter that starts at the source version. super.getVersion keeps that start value, so
 * hasChanges reports whether the counter has risen above it.
 */
package com.almworks.jira.structure.services;

public class ModifiedStoredForest extends StoredForest {
  private int myVersion;

  public ModifiedStoredForest(StoredForest copyFrom) {
    super(copyFrom.getStructureId(), copyFrom.getVersion(), copyFrom.getForest().copy());
    myVersion = super.getVersion();
  }

  public int getVersion() {
    return myVersion;
  }

  public int getInitialVersion() {
    return super.getVersion();
  }

  public void incrementVersion() {
    myVersion++;
  }

  public void setVersion(int version) {
    myVersion = version;
  }

  public boolean hasChanges() {
    return getVersion() > getInitialVersion();
  }
}
