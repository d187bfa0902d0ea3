package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.annotations.Internal;
import com.atlassian.annotations.PublicApi;

import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to rows - pairs of (item, parent).
 */
@PublicApi
public interface RowManager extends RowRetriever {
  /**
   * Get row by id. Throws exception if row cannot be found.
   */
  @NotNull
  StructureRow getRow(long rowId) throws MissingRowException;

  /**
   * The allowRevive flag is only available through this internal overload. The one-argument form
   * is what public callers use.
   */
  @NotNull
  @Internal
  StructureRow getRow(long rowId, boolean allowRevive) throws MissingRowException;

  /**
   * Find existing rows for the given item.
   */
  @NotNull
  LongIterator findRows(ItemIdentity item);

  /**
   * Narrows findRows to rows whose parent is parentId.
   */
  LongIterator findRows(ItemIdentity item, long parentId);

  /**
   * Passes the IDs of the rows of the item to the iteratee until it returns false.
   */
  default void findRows(ItemIdentity item, @NotNull LongPredicate iteratee) {
    // The IDs come from the iterator form of findRows, in the order it yields them.
    for (LongIterator it : findRows(item)) {
      // On the first false the method returns, so no further IDs are read from the iterator.
      if (!iteratee.test(it.value())) return;
    }
  }

  /**
   * Passes the IDs of all rows of the item to the consumer.
   */
  default void findRows(ItemIdentity item, @NotNull LongConsumer consumer) {
    // There is no early exit here: every row of the item reaches the consumer unless the consumer
    // throws.
    for (LongIterator it : findRows(item)) consumer.accept(it.value());
  }

  /**
   * Passes to the iteratee, until it returns false, the IDs of the transient rows of the item that the generator
   * row creatorId made.
   */
  void findRows(@Nullable ItemIdentity item, long creatorId, @NotNull LongPredicate iteratee);

  /**
   * Create a row for the given item under the given parent row id.
   */
  long createRow(ItemIdentity item, long parentId);

  long createTransientRow(ItemIdentity item, long parentId, long baseItemId, long baseRowId);

  /**
   * Scan given rows and apply visitor to them.
   * Unavailable rows are reported with {@link MissingRowException}.
   *
   * If collector is not null, then unavailable rows ids are added to it.
   */


  RowMapper createMapper(Forest defaultForest);
}
