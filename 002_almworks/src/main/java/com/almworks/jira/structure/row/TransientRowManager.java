package com.almworks.jira.structure.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;

/**
 * Rows kept in memory for generated forests; their ids are in the transient range of {@link IdPartitioning}.
 */
public interface TransientRowManager extends RowRetriever {
  /**
   * Throws MissingRowException when no row in memory has the id.
   */
  @NotNull
  StructureRow getRow(long rowId, @NotNull ItemAccessMode access) throws MissingRowException;

  @NotNull
  @Override
  default StructureRow getRow(long rowId) throws MissingRowException {
    // After clear(true) ids start over, so an id kept from before the clear may name a different
    // row afterwards.
    return getRow(rowId, ItemAccessMode.NORMAL_ACCESS);
  }

  /**
   * @param creatorId the row of the generator that creates the row
   * @param originalId the row that the new row stands for, or 0
   */
  long createRow(@NotNull ItemIdentity itemId, long semantics, long creatorId, long originalId);

  /**
   * Passes the ids of rows that show the item to the consumer, newest first, until it returns false.
   * @return false if the consumer stopped the scan
   */
  boolean findRows(ItemIdentity itemId, LongPredicate consumer);

  /**
   * The same for rows made by one creator.
   */
  boolean findRows(ItemIdentity itemId, long creatorId, LongPredicate consumer);

  /**
   * Forgets all rows; with resetId, ids are handed out from the start again.
   */
  void clear(boolean resetId);
}
