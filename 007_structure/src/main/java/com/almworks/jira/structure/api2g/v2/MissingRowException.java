package com.almworks.jira.structure.api2g.v2;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;

/**
 * Thrown when a row id is not known to the row manager.
 */
public class MissingRowException extends StructureException {
  private final long myRowId;

  public MissingRowException(long rowId) {
    // Uses the issue-missing error code. Callers tell which row is missing by getRowId.
    super(StructureError.ISSUE_MISSING_FROM_STRUCTURE, null, null, "row " + rowId + " is missing", null);
    myRowId = rowId;
  }

  public long getRowId() {
    return myRowId;
  }
}
