/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.util.concurrent;

public interface ManagedLock {
    <R> R withLock(Supplier<R> supplier);

    interface ReadWrite {
        ManagedLock read();

        ManagedLock write();
    }
}
