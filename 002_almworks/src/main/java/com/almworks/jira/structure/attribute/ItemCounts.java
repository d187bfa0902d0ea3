package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.forest.VersionedForestUpdateWithGenerationMeta;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How many rows of a forest show each item, counted once per forest version, to tell whether an item is unique
 * in the forest.
 */
class ItemCounts {
  private final RowManager myRowManager;
  @Nullable
  private Map<ItemIdentity, Integer> myCounts;
  @Nullable
  private DataVersion myVersion;

  ItemCounts(RowManager rowManager) {
    myRowManager = rowManager;
  }

  /**
   * Synchronized so the counts are built and read under the same lock.
   */
  public synchronized boolean isUnique(@NotNull ItemIdentity itemId, @NotNull Forest forest, @NotNull DataVersion forestVersion) {
    // Recounted only when the forest version differs; one count serves every query at that
    // version.
    if (myCounts == null || !forestVersion.equals(myVersion)) {
      Map<ItemIdentity, Integer> counts = new HashMap<>();
      for (LongIterator it : forest.getRows()) {
        try {
          // Counts the rows showing each item.
          counts.merge(myRowManager.getRow(it.value()).getItemId(), 1, Integer::sum);
        } catch (MissingRowException e) {
          // a missing row shows no item
        }
      }
      myCounts = counts;
      myVersion = forestVersion;
    }
    // An item in no row counts 0 and is unique; an item shown by rows 5 and 9 counts 2 and is not.
    return myCounts.getOrDefault(itemId, 0) <= 1;
  }

  /** Drops the counts when the forest changed since the given version. */
  public synchronized void invalidate(@Nullable VersionedForestUpdateWithGenerationMeta forestUpdate, @NotNull DataVersion fromVersion) {
    // Counts are dropped for a missing, full or non-empty update; an empty incremental update
    // keeps them.
    if (forestUpdate == null || forestUpdate.getUpdate().isFull() || !forestUpdate.getUpdate().isEmpty()) {
      myCounts = null;
      myVersion = null;
    }
  }
}
