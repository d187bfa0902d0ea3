package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Gives each item identity a small number, so that rows kept in memory store an int instead of the identity.
 * Numbers start at 1 and are never reused.
 */
public class ItemIdentityMapper {
  private final Map<ItemIdentity, Integer> myIndex = new HashMap<>();
  private final List<ItemIdentity> myItems = new ArrayList<>();

  /** @return the number of the item, given on first use */
  public synchronized int map(ItemIdentity itemId) {
    Integer idx = myIndex.get(itemId);
    if (idx == null) {
      // The size after adding is the 1-based number: the first item gets 1, and unmap(n) reads
      // index n - 1.
      myItems.add(itemId);
      idx = myItems.size();
      myIndex.put(itemId, idx);
    }
    return idx;
  }

  /** @return the item of the number, null if no item has it */
  @Nullable
  public synchronized ItemIdentity unmap(int idx) {
    // 0, negative numbers and numbers not given out yet return null instead of throwing.
    return idx >= 1 && idx <= myItems.size() ? myItems.get(idx - 1) : null;
  }
}
