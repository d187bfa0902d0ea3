package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

/**
 * An update from a versioned data source, bringing the receiver to the given version.
 */
public abstract class VersionedDataUpdate {
  @NotNull
  private final DataVersion myVersion;

  protected VersionedDataUpdate(@NotNull DataVersion version) {
    myVersion = version;
  }

  @NotNull
  public DataVersion getVersion() {
    return myVersion;
  }

  /** True if the update holds no changes. */
  public boolean isEmptyUpdate() {
    // Defaults to false, so a subclass must override it to report an empty update.
    return false;
  }

  public boolean isEmpty() {
    return isEmptyUpdate();
  }

  public boolean isFull() {
    return isTotalUpdate();
  }

  /**
   * Every update is either total or incremental. Subclasses override isTotalUpdate, and isFull and
   * isIncremental follow it.
   */
  public boolean isIncremental() {
    return !isTotalUpdate();
  }

  /** True if the update replaces everything the receiver had, rather than adding changes to it. */
  public boolean isTotalUpdate() {
    return false;
  }
}
