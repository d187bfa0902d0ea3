package com.almworks.jira.structure.api2g;

import com.atlassian.annotations.PublicApi;

import org.jetbrains.annotations.NotNull;

/**
 * An update of a versioned data source, from some earlier version to {@link #getVersion()}.
 * A subclass tells whether it carries no change at all or replaces everything.
 */
@PublicApi
public abstract class VersionedDataUpdate {
  private final DataVersion myVersion;

  protected VersionedDataUpdate(@NotNull DataVersion version) {
    myVersion = version;
  }

  @NotNull
  public DataVersion getVersion() {
    return myVersion;
  }

  /**
   * Both flags are false by default, which means a partial update. A subclass overrides one of
   * them to say the update carries no change, or replaces everything.
   */
  public boolean isEmptyUpdate() {
    return false;
  }

  public boolean isTotalUpdate() {
    return false;
  }
}
