package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;

/**
 * An item tracker that also takes the changes that other cluster nodes have recorded.
 */
public interface RemoteChangesAwareItemTracker extends ItemTracker {
  void recordRemoteChanges(Iterable<ItemIdentity> ids);
}
