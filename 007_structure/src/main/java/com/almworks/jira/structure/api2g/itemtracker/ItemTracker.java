package com.almworks.jira.structure.api2g.itemtracker;

import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.VersionedDataSource;
import com.almworks.jira.structure.api2g.item.ItemIdentity;

/**
 * Tracks (cluster-wide) changes in items. It can provide all changed items between two versions.
 */
public interface ItemTracker extends VersionedDataSource<ItemVersionUpdate> {
  /**
   * Notifies the tracker (on this node) that a particular item has been changed.
   * This can be called by the data access wrappers. The cluster-wide tracker (on DATA CENTER,
   * backed by the database) batches these changes and records them to the cluster-wide journal of changes.
   */
  void recordChange(ItemIdentity item);

  /**
   * Notifies the tracker (on this node) that particular items have been changed.
   * @see #recordChange(ItemIdentity)
   */
  void recordChanges(Iterable<ItemIdentity> items);

  /**
   * Returns the changes between two versions.
   * If <code>fromVersion</code> belongs to a different tracker, the update will be total.
   * If the update contains many items, a total update may be returned, but this is not guaranteed.
   */
  ItemVersionUpdate getUpdate(DataVersion fromVersion);
}
