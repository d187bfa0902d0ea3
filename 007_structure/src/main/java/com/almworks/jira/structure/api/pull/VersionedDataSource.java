package com.almworks.jira.structure.api.pull;

import org.jetbrains.annotations.NotNull;

/**
 * A source of data that changes over time and gives the changes since a version.
 */
public interface VersionedDataSource<U extends VersionedDataUpdate> {
  @NotNull
  DataVersion getCurrentVersion();

  /**
   * The changes that bring a receiver at fromVersion to the update's version.
   */
  @NotNull
  U getUpdate(@NotNull DataVersion fromVersion);
}
