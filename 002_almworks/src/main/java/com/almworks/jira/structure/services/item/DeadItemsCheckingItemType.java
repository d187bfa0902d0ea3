package com.almworks.jira.structure.services.item;

import com.almworks.jira.structure.api2g.item.ItemIdentitySet;

/**
 * To be implemented by item types that can efficiently check if items are removed
 */
public interface DeadItemsCheckingItemType {
  /**
   * Adds to the collector the items of this type in the set that no longer exist.
   */
  void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector);
}
