/*
 * Signals a lock failure. Both constructors tag the exception with StructureError.LOCK_FAILED; one
 * takes only a message, and the other also takes a cause that may be null.
 */
package com.almworks.jira.structure.api2g.platform;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;

import org.jetbrains.annotations.Nullable;

public class StructureLockingException extends StructureException {
  public StructureLockingException(String message) {
    super(StructureError.LOCK_FAILED, message);
  }

  public StructureLockingException(String message, @Nullable Throwable cause) {
    super(StructureError.LOCK_FAILED, null, null, message, cause);
  }
}
