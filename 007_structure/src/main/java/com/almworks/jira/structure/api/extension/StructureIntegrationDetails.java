package com.almworks.jira.structure.api.extension;

import com.almworks.integers.LongSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A plugin module by which another app tells Structure about its integration, shown as the app's product logo next
 * to the structures it integrates with.
 */
public interface StructureIntegrationDetails {
  /** The URL of the app's product icon; null shows no logo. */
  @Nullable
  String getProductIconUrl();

  /** Those of the given structures that the app integrates with (null or empty: none). */
  @Nullable
  LongSet selectIntegratedStructures(@NotNull LongSet structureIds);
}
