/*
 * Signals a failure to acquire a lock. It is a StructureException whose error code is always
 * StructureError.LOCK_FAILED and which may carry a cause.
 */
package com.almworks.jira.structure.util;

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
