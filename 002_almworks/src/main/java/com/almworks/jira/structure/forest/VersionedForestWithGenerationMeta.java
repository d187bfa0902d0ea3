package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A versioned forest with what its generation left behind (none for a forest that is not generated).
 */
public class VersionedForestWithGenerationMeta {
  @NotNull
  private final VersionedForest myVersionedForest;
  @Nullable
  private final ForestGenerationMeta myMeta;

  /**
   * Both values are kept as given; nothing is copied.
   */
  public VersionedForestWithGenerationMeta(@NotNull VersionedForest versionedForest, @Nullable ForestGenerationMeta meta) {
    myVersionedForest = versionedForest;
    myMeta = meta;
  }

  @NotNull
  public VersionedForest getVersionedForest() {
    return myVersionedForest;
  }

  @Nullable
  public ForestGenerationMeta getMeta() {
    return myMeta;
  }
}
