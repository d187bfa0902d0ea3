package com.almworks.jira.structure.row;

/**
 * Splits the row id space: temporary ids are negative (rows read from a backup before they get their ids);
 * positive ids alternate between persistent rows (even: twice the stored row's primary key) and transient rows
 * (odd: twice the in-memory key plus one). Keys start at 1, so 0 is no row and 1 is no row either.
 */
public class IdPartitioning {
  public static boolean isTemporaryId(long rowId) {
    return rowId < 0;
  }

  public static boolean isPersistentId(long rowId) {
    // 1 would be transient key 0, and keys start at 1, so both checks begin above 1; e.g. key 5
    // gives 10 and 11.
    return rowId > 1 && (rowId & 1) == 0;
  }

  public static boolean isTransientId(long rowId) {
    return rowId > 1 && (rowId & 1) == 1;
  }

  public static long toIdFromPersistent(int pk) {
    return 2L * pk;
  }

  public static int fromIdToPersistent(long rowId) {
    // The low bit is dropped, so 10 and 11 both give 5; check the range before converting.
    return (int) (rowId >> 1);
  }

  public static long toIdFromTransient(int pk) {
    return 2L * pk + 1;
  }

  public static int fromIdToTransient(long rowId) {
    return (int) (rowId >> 1);
  }

  /**
   * @return true if a primary key has run past the int range (wrapped around)
   */
  public static boolean isOverflow(int pk) {
    // Ids are built in long arithmetic (2L * pk), so only a key that wrapped past the int range
    // goes wrong, and it shows as negative.
    return pk < 0;
  }
}
