package com.almworks.jira.structure.api.generator.util;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts a change if any of the changed items is one of its items. Items are given at creation
 * or recorded later; subclasses record the items they use.
 */
public class BasicItemChangeFilter implements RecordingItemChangeFilter {
  /**
   * Guarded by this: recordItem can add items while accept is reading.
   */
  private final Set<ItemIdentity> myItems = new HashSet<>();

  public BasicItemChangeFilter() {
  }

  /** A filter that starts with the given issues (by id) and items recorded. */
  public BasicItemChangeFilter(@Nullable LongIterable issueIds, @Nullable Iterable<ItemIdentity> itemIds) {
    // Null sources are skipped, as are null entries in itemIds.
    if (issueIds != null) {
      for (LongIterator it : issueIds) {
        // Issue ids become issue item identities.
        recordItem(ItemIdentity.longId(CoreItemTypes.ISSUE, it.value()));
      }
    }
    if (itemIds != null) {
      for (ItemIdentity itemId : itemIds) {
        if (itemId != null) recordItem(itemId);
      }
    }
  }

  /**
   * @return an empty filter to record items into
   */
  @NotNull
  public static RecordingItemChangeFilter createRecording() {
    return new BasicItemChangeFilter();
  }

  /**
   * @return a recording filter that already holds the item
   */
  @NotNull
  public static RecordingItemChangeFilter createRecording(@NotNull ItemIdentity itemId) {
    BasicItemChangeFilter filter = new BasicItemChangeFilter();
    filter.recordItem(itemId);
    return filter;
  }

  /**
   * @return a filter that accepts changes of the issues with the given ids
   */
  @NotNull
  public static BasicItemChangeFilter forIssues(@Nullable LongIterable issueIds) {
    BasicItemChangeFilter filter = new BasicItemChangeFilter();
    if (issueIds != null) {
      for (LongIterator it : issueIds) {
        filter.recordItem(ItemIdentity.longId(CoreItemTypes.ISSUE, it.value()));
      }
    }
    return filter;
  }

  /**
   * @return a filter that accepts changes of the issues with the given ids and of the given items
   */
  @NotNull
  public static BasicItemChangeFilter forItems(@Nullable LongIterable issueIds, @Nullable Iterable<ItemIdentity> itemIds) {
    // Starts from the issues, then adds the items; duplicates collapse in the set.
    BasicItemChangeFilter filter = forIssues(issueIds);
    if (itemIds != null) {
      for (ItemIdentity itemId : itemIds) {
        if (itemId != null) filter.recordItem(itemId);
      }
    }
    return filter;
  }

  @Override
  public synchronized void recordItem(@NotNull ItemIdentity itemId) {
    // Recording the same item twice has no effect.
    myItems.add(itemId);
  }

  @Override
  public void recordItem(@NotNull StructureRow row) {
    // Records the item of the row, so changes are matched by item, not by row.
    recordItem(row.getItemId());
  }

  @Override
  public synchronized boolean accept(@NotNull Iterable<ItemIdentity> itemIds, @NotNull StructureGenerator.ItemChangeFilterContext context) {
    // An empty filter never accepts, whatever itemIds holds.
    if (myItems.isEmpty()) return false;
    for (ItemIdentity itemId : itemIds) {
      // Stops at the first changed item that was recorded.
      if (myItems.contains(itemId)) return true;
    }
    return false;
  }

  @Override
  public synchronized String toString() {
    // The class name of a subclass shows too.
    return getClass().getSimpleName() + myItems;
  }
}
