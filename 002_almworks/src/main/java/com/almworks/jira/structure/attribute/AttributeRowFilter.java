package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which rows of a load the user may see: values are loaded only for visible requested rows, and a
 * multi-row loader of a sensitive attribute gets no values of invisible rows.
 */
public interface AttributeRowFilter {
  /** The requested rows the user may see; the others are reported to the receiver (if any) as inaccessible. */
  @NotNull
  LongList filterRequestedRows(@NotNull LongList rows, @Nullable AttributeValuesReceiver receiver);

  /**
   * True only for a row that was both requested and may be seen by the user.
   */
  boolean isRowRequestedAndVisible(long rowId);

  /** Checks the visibility of rows that a loader is about to read (children, ancestors...). */
  void checkNewRowsVisibility(@NotNull LongIterable rows);

  /** Whether a checked row is invisible to the user. */
  boolean isInvisible(long rowId);
}
