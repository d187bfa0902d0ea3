/*
 * A StructureRuntimeException subtype whose three constructors pass a message, a cause, or both
 * straight to the parent, adding no state.
 */
package com.almworks.structure.commons.forest.gfs;

import com.almworks.jira.structure.api.error.StructureRuntimeException;

public class StructureLockTimeoutException extends StructureRuntimeException {
  public StructureLockTimeoutException(String message) {
    super(message);
  }

  public StructureLockTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }

  public StructureLockTimeoutException(Throwable cause) {
    super(cause);
  }
}
