/*
 * Holds what prepare produced: the item forest to save, the source rows that line up with it, a
 * map from original issue id to the folder created for its failed clone, and, when issues are
 * cloned, a map from original row id to copied row id.
 */
package com.almworks.jira.structure.copy;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForestCopierResult {
  @NotNull
  private final ItemForest myCopiedItemForest;
  @NotNull
  private final Forest myFilteredSourceForest;
  @NotNull
  private final LongLongMap myFailedCloneFolders;
  /**
   * Null when cloning is off; copied rows with temporary ids appear as negative values.
   */
  @Nullable
  private final LongLongMap myOriginalToCopiedRowsIds;

  public ForestCopierResult(@NotNull ItemForest copiedItemForest, @NotNull Forest filteredSourceForest,
    @NotNull LongLongMap failedCloneFolders, @Nullable LongLongMap originalToCopiedRowsIds)
  {
    myCopiedItemForest = copiedItemForest;
    myFilteredSourceForest = filteredSourceForest;
    myFailedCloneFolders = failedCloneFolders;
    myOriginalToCopiedRowsIds = originalToCopiedRowsIds;
  }

  @Nullable
  public LongLongMap getOriginalToCopiedRowsIds() {
    return myOriginalToCopiedRowsIds;
  }

  @NotNull
  public ItemForest getCopiedItemForest() {
    return myCopiedItemForest;
  }

  @NotNull
  public Forest getFilteredSourceForest() {
    return myFilteredSourceForest;
  }

  @NotNull
  public LongLongMap getFailedCloneFolders() {
    return myFailedCloneFolders;
  }
}
