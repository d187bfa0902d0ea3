package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;

/**
 * Thrown when a row ID is not known to the row manager.
 */
public class MissingRowException extends StructureException {
  private final long myRowId;

  public MissingRowException(long rowId) {
    this(rowId, null);
  }

  public MissingRowException(long rowId, String message) {
    super(StructureErrors.INVALID_PARAMETER, null, null, rowId, null, message == null ? "row " + rowId + " is missing" : message, null, null, null);
    myRowId = rowId;
  }

  public long getRowId() {
    return myRowId;
  }
}
