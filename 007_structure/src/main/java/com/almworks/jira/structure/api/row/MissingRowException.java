package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

/**
 * Thrown when a row ID is not known to the row manager. Unchecked, so that row scans can pass it through.
 */
public class MissingRowException extends StructureRuntimeException {
  private final long myRowId;

  public MissingRowException(long rowId) {
    this(rowId, null);
  }

  public MissingRowException(long rowId, String message) {
    // A null message is replaced by one naming the row, e.g. "row 42 is missing".
    super(message == null ? "row " + rowId + " is missing" : message);
    myRowId = rowId;
  }

  public long getRowId() {
    return myRowId;
  }
}
