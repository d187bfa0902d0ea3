/*
 * Versioned forest source: getLatest gives the current forest, and hasUpdate checks for an update
 * relative to a given data version.
 */
package com.almworks.jira.structure.api2g.v2;

import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.VersionedDataSource;

import org.jetbrains.annotations.NotNull;

public interface ForestSource extends VersionedDataSource<VersionedForestUpdate> {
  @NotNull
  VersionedForest getLatest();

  boolean hasUpdate(@NotNull DataVersion pVersion);
}
