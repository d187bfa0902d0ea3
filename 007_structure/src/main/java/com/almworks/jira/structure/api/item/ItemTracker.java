package com.almworks.jira.structure.api.item;

import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataSource;

import org.jetbrains.annotations.NotNull;

/**
 * Records changes of items, so that caches and clients can ask which items changed since a version.
 */
public interface ItemTracker extends VersionedDataSource<ItemVersionUpdate> {
  void recordChange(ItemIdentity item);

  void recordChanges(Iterable<ItemIdentity> items);

  /** Forgets the recorded changes: every reader gets a full update next time. */
  void reset();

  /**
   * Never null; gives the changes recorded through recordChange or recordChanges after
   * fromVersion.
   */
  @NotNull
  ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion);
}
