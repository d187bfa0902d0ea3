package com.almworks.jira.structure.api2g;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * A source of data that changes over time and tells what changed since a given version.
 */
@PublicApi
public interface VersionedDataSource<U extends VersionedDataUpdate> {
  /**
   * Gives the changes made after fromVersion, up to the returned update's version. Never null.
   */
  @NotNull
  U getUpdate(@NotNull DataVersion fromVersion);
}
