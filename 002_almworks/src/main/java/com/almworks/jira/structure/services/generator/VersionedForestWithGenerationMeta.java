/*
 * Pairs a VersionedForest with ForestGenerationMeta so that a caller gets both from one value; the
 * annotations say the forest is never null and the meta may be null.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionedForestWithGenerationMeta {
  @NotNull
  private final VersionedForest myVersionedForest;

  @Nullable
  private final ForestGenerationMeta myMeta;

  public VersionedForestWithGenerationMeta(@NotNull VersionedForest versionedForest,
    @Nullable ForestGenerationMeta meta)
  {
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
