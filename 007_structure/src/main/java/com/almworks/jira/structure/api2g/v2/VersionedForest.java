package com.almworks.jira.structure.api2g.v2;

import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.atlassian.annotations.PublicApi;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * A forest and the version of the forest source that it was taken at.
 */
@PublicApi
@Immutable
public final class VersionedForest {
  private final Forest myForest;
  private final DataVersion myVersion;

  /**
   * Neither value is copied, so the forest passed in must not change afterwards.
   */
  public VersionedForest(@NotNull Forest forest, @NotNull DataVersion version) {
    myForest = forest;
    myVersion = version;
  }

  @NotNull
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  public DataVersion getVersion() {
    return myVersion;
  }

  @Override
  public String toString() {
    // Printed as "version:forest".
    return myVersion + ":" + myForest;
  }
}
