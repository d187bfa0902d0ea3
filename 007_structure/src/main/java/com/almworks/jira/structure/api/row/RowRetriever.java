package com.almworks.jira.structure.api.row;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives rows by their IDs.
 */
public interface RowRetriever {
  /** Passed as the missing-rows collector to skip missing rows silently. */
  LongCollector IGNORE_MISSING_ROWS = LongCollector.DUMMY;

  /**
   * Every default method here reaches rows through this method, directly or through the
   * access-mode overload.
   */
  @NotNull
  StructureRow getRow(long id) throws MissingRowException;

  /**
   * Passes the rows to the iteratee until it returns false. Without a collector, the first missing row
   * ends the scan with {@link MissingRowException}; with one, missing row IDs are collected and the scan goes on.
   *
   * @param sorted true if the rows come sorted by ID (implementations may use it to read faster)
   */
  default void scanRows(@Nullable LongIterable rows, boolean sorted, @Nullable LongCollector missingCollector,
    @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
  {
    scanRows(rows, sorted, ItemAccessMode.NORMAL_ACCESS, missingCollector, iteratee);
  }

  /**
   * The same, reading the rows' items with the given access.
   */
  default void scanRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode access,
    @Nullable LongCollector missingCollector, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
  {
    // Null rows give an empty scan: nothing is read and nothing is thrown.
    if (rows == null) return;
    for (LongIterator ii : rows) {
      StructureRow row;
      try {
        row = getRow(ii.value(), access);
      } catch (MissingRowException e) {
        // Without a collector the exception propagates and ends the scan, so rows after the
        // missing one are not read.
        if (missingCollector == null) throw e;
        // The ID goes to the collector and the iteratee never sees the missing row.
        missingCollector.add(ii.value());
        continue;
      }
      if (!iteratee.test(row)) break;
    }
  }

  /** Same as the four-argument form, with rows in any order. */
  default void scanRows(@Nullable LongIterable rows, @Nullable LongCollector missingCollector,
    @NotNull Predicate<StructureRow> iteratee) throws MissingRowException
  {
    scanRows(rows, false, missingCollector, iteratee);
  }

  /** Same, with rows in any order and no collector: a missing row ends the scan with {@link MissingRowException}. */
  default void scanRows(@Nullable LongIterable rows, @NotNull Predicate<StructureRow> iteratee) throws MissingRowException {
    scanRows(rows, false, null, iteratee);
  }

  /** The row, read as the mode says (the item may not be needed, or its access check may be skipped). */
  @NotNull
  default StructureRow getRow(long id, @NotNull ItemAccessMode accessMode) throws MissingRowException {
    // This default ignores the mode, so every mode reads the row as getRow(long) does.
    return getRow(id);
  }

  /** Passes the rows that exist to the consumer, skipping missing ones. */
  default void scanAllExistingRows(@Nullable LongIterable rows, boolean sorted, @NotNull ItemAccessMode accessMode,
    @NotNull Consumer<StructureRow> consumer)
  {
    if (rows == null) return;
    for (LongIterator ii : rows) {
      StructureRow row;
      try {
        row = getRow(ii.value(), accessMode);
      } catch (MissingRowException e) {
        // Missing rows are skipped without being reported anywhere.
        continue;
      }
      consumer.accept(row);
    }
  }

  /** Passes the rows that exist to the consumer, skipping missing ones; items are read normally. */
  default void scanAllExistingRows(@Nullable LongIterable rows, @NotNull Consumer<StructureRow> consumer) {
    scanAllExistingRows(rows, false, ItemAccessMode.NORMAL_ACCESS, consumer);
  }

  /**
   * Folds the rows that exist (missing ones are skipped) into a value: the reducer gets each row and the value so
   * far (first the initial one) and gives the next value.
   */
  default <T> T reduceOverRows(@Nullable LongIterable rows, @Nullable T initial, @NotNull BiFunction<StructureRow, T, T> reducer) {
    // A one-element array holds the running value because a lambda cannot assign a captured local.
    // With initial 0 and a reducer adding 1, rows 1, 2 and a missing 99 give 2.
    Object[] acc = {initial};
    scanAllExistingRows(rows, row -> {
      @SuppressWarnings("unchecked") T value = (T) acc[0];
      acc[0] = reducer.apply(row, value);
    });
    @SuppressWarnings("unchecked") T r = (T) acc[0];
    return r;
  }

  /**
   * Adds the issue IDs of the given rows' items to the collector; missing rows are skipped.
   */
  @NotNull
  default <C extends LongCollector> C collectIssueIds(@Nullable LongIterable rows, @NotNull C collector) {
    try {
      // A non-null collector keeps missing rows from ending the scan.
      scanRows(rows, false, IGNORE_MISSING_ROWS, row -> {
        ItemIdentity itemId = row.getItemId();
        // Only issue items with a long ID are added; rows of other item types are passed over.
        if (CoreIdentities.isIssue(itemId) && itemId.isLongId()) collector.add(itemId.getLongId());
        // Always true, so every existing row is visited.
        return true;
      });
    } catch (MissingRowException e) {
      // not thrown when missing rows are collected
    }
    // The collector passed in is the one returned, so the call can be used inline.
    return collector;
  }

  /** Passes the existing rows to the consumer; missing rows go to the collector (or end the scan if it is null). */
  default void scanAllRows(@Nullable LongIterable rows, @Nullable LongCollector missingCollector, @NotNull Consumer<StructureRow> consumer)
    throws MissingRowException
  {
    scanRows(rows, false, missingCollector, row -> {
      consumer.accept(row);
      // Returning true keeps the scan going to the last row.
      return true;
    });
  }

  /** Passes all rows to the consumer; a missing row ends the scan with {@link MissingRowException}. */
  default void scanAllRows(@Nullable LongIterable rows, @NotNull Consumer<StructureRow> consumer) throws MissingRowException {
    scanRows(rows, false, null, row -> {
      consumer.accept(row);
      return true;
    });
  }
}
