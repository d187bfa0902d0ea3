package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.ItemAccessMode;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowRetriever;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the attribute loading reads rows from: a forest's rows or the row manager, with the items checked for the
 * current user's access, or (unsecured) without the check.
 */
public interface RowSource {
  /**
   * @throws MissingRowException if there is no such row
   */
  @NotNull
  StructureRow getRow(long rowId);

  /** Rows read as the retriever reads them (the items are checked for access). */
  @NotNull
  static RowSource create(@NotNull RowRetriever retriever) {
    // The one-argument getRow, so the retriever's own access mode applies.
    return retriever::getRow;
  }

  /** Rows of the retriever, their items read without the access check. */
  @NotNull
  static RowSource createUnsecured(@NotNull RowRetriever retriever) {
    return rowId -> retriever.getRow(rowId, ItemAccessMode.SKIP_ACCESS_CHECK);
  }

  /** The items of the rows that exist. */
  @NotNull
  default Set<ItemIdentity> collectItemIds(@Nullable LongIterable rows) {
    // Keeps the items in row order, each once even when several rows show it.
    Set<ItemIdentity> r = new LinkedHashSet<>();
    // A null row list gives an empty set.
    if (rows == null) return r;
    for (LongIterator it : rows) {
      try {
        r.add(getRow(it.value()).getItemId());
      } catch (MissingRowException e) {
        // missing rows have no item
      }
    }
    return r;
  }

  /**
   * The items of the rows, by row id, that the filter accepts.
   *
   * @param skipMissing true to leave missing rows out; false to fail on the first one with {@link MissingRowException}
   */
  @NotNull
  default Map<Long, ItemIdentity> mapToItems(@Nullable LongIterable rows, @NotNull Predicate<ItemIdentity> filter,
    boolean skipMissing)
  {
    // Keeps row order. A row id given twice keeps its first place and is written again with the
    // same item.
    Map<Long, ItemIdentity> r = new LinkedHashMap<>();
    if (rows == null) return r;
    for (LongIterator it : rows) {
      StructureRow row;
      try {
        row = getRow(it.value());
      } catch (MissingRowException e) {
        if (skipMissing) continue;
        // With skipMissing false, the rows mapped so far are dropped along with the map.
        throw e;
      }
      // The filter sees the item, and the key is the row's own id.
      if (filter.test(row.getItemId())) r.put(row.getRowId(), row.getItemId());
    }
    return r;
  }
}
