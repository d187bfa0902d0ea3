package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * Routes {@code getRow()} calls straight to the context; the unchecked row is used
 * when the access check is skipped or the item is not needed.
 */
public class ContextBackedItemForest implements ItemForest {
  @NotNull
  private final Forest myForest;
  @NotNull
  private final GeneratorDriver.DriverContext myContext;

  public ContextBackedItemForest(@NotNull Forest forest, @NotNull GeneratorDriver.DriverContext context) {
    myForest = forest;
    myContext = context;
  }

  @NotNull
  @Override
  public Forest getForest() {
    return myForest;
  }

  @NotNull
  @Override
  public StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException {
    // Every access mode except these two goes through the checked lookup, so a new mode defaults
    // to being checked.
    return access != ItemAccessMode.SKIP_ACCESS_CHECK && access != ItemAccessMode.ITEM_NOT_NEEDED
      ? myContext.getRow(rowId)
      : myContext.getRowUnchecked(rowId);
  }
}
