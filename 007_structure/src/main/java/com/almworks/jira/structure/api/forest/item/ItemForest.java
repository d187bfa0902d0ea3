package com.almworks.jira.structure.api.forest.item;

import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;

import org.jetbrains.annotations.NotNull;

/**
 * A forest together with its rows (and so with the items in it). Implementations give rows either with
 * {@link #getRow(long)} or with {@link #getRow(long, ItemAccessMode)}; each defaults to the other.
 */
public interface ItemForest extends RowRetriever {
  @NotNull
  Forest getForest();

  @NotNull
  @Override
  default StructureRow getRow(long rowId) throws MissingRowException {
    // An implementation must override at least one of the two getRow methods; otherwise each calls
    // the other until StackOverflowError.
    return getRow(rowId, ItemAccessMode.NORMAL_ACCESS);
  }

  @NotNull
  @Override
  default StructureRow getRow(long rowId, @NotNull ItemAccessMode accessMode) throws MissingRowException {
    // Ignores the access mode unless overridden.
    return getRow(rowId);
  }
}
