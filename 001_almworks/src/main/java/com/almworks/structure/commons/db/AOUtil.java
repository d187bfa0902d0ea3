/*
 * Decides whether an exception from the Active Objects storage layer is a database constraint
 * violation by unwrapping it down to an SQLException chain. The Throwable overload dispatches by
 * type. The StorageSubsystemException overload unwraps one cause level to reach an
 * ActiveObjectsException, and that overload walks the chain. Anything else yields false.
 */
package com.almworks.structure.commons.db;

import java.sql.SQLException;

import net.java.ao.ActiveObjectsException;

public final class AOUtil {
  public static final int MAX_STRING_FIELD_LENGTH = 190;

  // walks the SQLException chain looking for error code 20000 or an SQL state of class "23" (integrity constraint violation)
  public static boolean isConstraintViolationException(ActiveObjectsException e) {
    SQLException sqlex = null;

    final Throwable cause = e == null ? null : e.getCause();
    if (cause instanceof SQLException)
      sqlex = (SQLException) cause;
    // Follows getNextException links, so a violation reported on any chained SQLException counts;
    // e.g. state "23505" matches by its "23" prefix.
    while (sqlex != null) {
      if (sqlex.getErrorCode() == 20000) return true;
      final String sqlState = sqlex.getSQLState();
      if (sqlState != null && sqlState.startsWith("23"))
        return true;
      sqlex = sqlex.getNextException();
    }
    return false;
  }

  /**
   * Only a direct cause that is an ActiveObjectsException is examined; a null exception or deeper
   * wrapping gives false.
   */
  public static boolean isConstraintViolationException(StorageSubsystemException e) {
    final Throwable cause = e == null ? null : e.getCause();
    return cause instanceof ActiveObjectsException &&
      isConstraintViolationException((ActiveObjectsException) cause);
  }

  public static boolean isConstraintViolationException(Throwable e) {
    if (e instanceof ActiveObjectsException)
      return isConstraintViolationException((ActiveObjectsException) e);
    if (e instanceof StorageSubsystemException)
      return isConstraintViolationException((StorageSubsystemException) e);
    return false;
  }

  private AOUtil() {
  }
}
