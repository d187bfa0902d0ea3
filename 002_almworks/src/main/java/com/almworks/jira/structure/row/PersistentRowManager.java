package com.almworks.jira.structure.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;

/**
 * Rows kept in the database; their ids are in the persistent range of {@link IdPartitioning}.
 */
public interface PersistentRowManager extends RowRetriever {
  /**
   * Throws MissingRowException when no row has the id; ITEM_NOT_NEEDED lets a caller read a row
   * without its item.
   */
  @NotNull
  StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException;

  @NotNull
  @Override
  default StructureRow getRow(long rowId) throws MissingRowException {
    // The one-argument form always reads with NORMAL_ACCESS.
    return getRow(rowId, ItemAccessMode.NORMAL_ACCESS);
  }

  /**
   * Returns the new row's id, which falls in the persistent range: even and above 1.
   */
  long createRow(@NotNull ItemIdentity itemId, long semantics);

  /**
   * Stores a row under a given persistent id (restoring from a backup).
   */
  long restoreRow(long rowId, @NotNull ItemIdentity itemId, long semantics);

  /**
   * Passes the ids of rows that show the item to the consumer, until it returns false.
   * @return false if the consumer stopped the scan
   */
  boolean findRows(ItemIdentity itemId, LongPredicate consumer);

  /**
   * Adds to the collector those of the given rows that are persistent and show an item of the given type.
   */
  void filterPersistentRowsByItemType(LongList rows, String itemType, LongCollector collector);
}
