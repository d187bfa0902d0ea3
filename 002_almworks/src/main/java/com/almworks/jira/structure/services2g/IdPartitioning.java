package com.almworks.jira.structure.services2g;

/**
 * The row id partitioning of the 2G services: the same id space as the current rows (see
 * {@link com.almworks.jira.structure.row.IdPartitioning}).
 */
public class IdPartitioning {
  /**
   * Each check only delegates to the row id partitioning, so the 2G services and the current rows
   * always agree on the kind of an id.
   */
  public static boolean isTemporaryId(long rowId) {
    return com.almworks.jira.structure.row.IdPartitioning.isTemporaryId(rowId);
  }

  public static boolean isPersistentId(long rowId) {
    return com.almworks.jira.structure.row.IdPartitioning.isPersistentId(rowId);
  }

  public static boolean isTransientId(long rowId) {
    return com.almworks.jira.structure.row.IdPartitioning.isTransientId(rowId);
  }
}
