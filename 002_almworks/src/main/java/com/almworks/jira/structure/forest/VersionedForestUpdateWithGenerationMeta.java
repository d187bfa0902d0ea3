package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A forest update with what the generation left behind (none for a forest that is not generated).
 */
public class VersionedForestUpdateWithGenerationMeta {
  @NotNull
  private final VersionedForestUpdate myUpdate;
  @Nullable
  private final ForestGenerationMeta myMeta;

  /**
   * Both values are kept as given; nothing is copied.
   */
  public VersionedForestUpdateWithGenerationMeta(@NotNull VersionedForestUpdate update, @Nullable ForestGenerationMeta meta) {
    myUpdate = update;
    myMeta = meta;
  }

  @NotNull
  public VersionedForestUpdate getUpdate() {
    return myUpdate;
  }

  @Nullable
  public ForestGenerationMeta getMeta() {
    return myMeta;
  }
}
