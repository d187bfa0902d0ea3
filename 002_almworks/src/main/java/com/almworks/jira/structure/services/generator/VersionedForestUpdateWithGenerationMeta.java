/*
 * Pairs a VersionedForestUpdate with ForestGenerationMeta so that both travel together; the meta
 * may be null, and the update is kept as passed, without checks.
 */
package com.almworks.jira.structure.services.generator;

import com.almworks.jira.structure.api2g.v2.VersionedForestUpdate;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;

import org.jetbrains.annotations.Nullable;

public class VersionedForestUpdateWithGenerationMeta {
  private final VersionedForestUpdate myUpdate;
  @Nullable
  private final ForestGenerationMeta myMeta;

  public VersionedForestUpdateWithGenerationMeta(VersionedForestUpdate update, @Nullable ForestGenerationMeta meta) {
    myUpdate = update;
    myMeta = meta;
  }

  public VersionedForestUpdate getUpdate() {
    return myUpdate;
  }

  @Nullable
  public ForestGenerationMeta getMeta() {
    return myMeta;
  }
}
