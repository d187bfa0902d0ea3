package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.pull.DataVersion;

import org.jetbrains.annotations.NotNull;

/**
 * A forest with the version of the source it was taken from. The forest should not be changed.
 */
public final class VersionedForest {
  /**
   * Shared empty value at DataVersion.ZERO.
   */
  public static final VersionedForest EMPTY = new VersionedForest(Forest.EMPTY, DataVersion.ZERO);

  @NotNull
  private final Forest myForest;
  @NotNull
  private final DataVersion myVersion;

  /**
   * The forest is kept as given, not copied, so callers must not change it afterwards.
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
    // Example: version v with 10 rows prints VF[v](10).
    return "VF[" + myVersion + "](" + myForest.size() + ")";
  }
}
