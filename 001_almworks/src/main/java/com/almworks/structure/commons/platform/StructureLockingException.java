/*
 * Signals a failed lock acquisition; the Locker interface declares it on withLock. Both
 * constructors tag it with StructureErrors.LOCK_FAILED, and the second also keeps an underlying
 * cause, which may be null.
 */
package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when Structure is not able to acquire a lock.
 */
public class StructureLockingException extends StructureException {
    public StructureLockingException(String message) {
        super(StructureErrors.LOCK_FAILED, message);
    }

    public StructureLockingException(String message, @Nullable Throwable cause) {
        super(StructureErrors.LOCK_FAILED, message, cause);
    }
}
