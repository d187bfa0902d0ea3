package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.pull.DataVersion;

/**
 * This interface allows retrieving forest changes together with their generation metadata
 */
public interface ForestSourceWithMeta extends ForestSource {
  /**
   * Counterpart of getUpdate that carries generation metadata.
   */
  VersionedForestUpdateWithGenerationMeta getUpdateWithGenerationMeta(DataVersion fromVersion);

  /**
   * Counterpart of getLatest that carries generation metadata.
   */
  VersionedForestWithGenerationMeta getLatestWithGenerationMeta();
}
