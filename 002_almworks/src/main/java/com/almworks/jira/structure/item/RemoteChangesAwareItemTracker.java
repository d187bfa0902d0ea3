package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemIdentity;

/**
 * An item tracker that is also told of the changes made on the other nodes of a cluster (read from the shared event
 * store), besides the changes made on this node.
 */
public interface RemoteChangesAwareItemTracker extends ItemTracker {
  /**
   * Takes ids read from other nodes. This node's own changes still go through recordChange and
   * recordChanges.
   */
  void recordRemoteChanges(Iterable<ItemIdentity> ids);
}
