package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.util.CallableE;

import org.jetbrains.annotations.Nullable;

/**
 * Provides locking by key for running actions under a lock.
 */
public interface Locker<T> {
    /**
     * Acquires the lock for the given key, runs the action, releases the lock and returns the result.
     *
     * @param lockKey     key used to distinguish locks from each other
     * @param msTimeout   how long to wait for lock in ms
     * @param laGetStatus action to run while holding the lock
     * @throws StructureLockingException if the lock cannot be acquired
     * @throws E                         if the action throws it
     */
    <R, E extends Exception> R withLock(@Nullable T lockKey, long msTimeout, CallableE<R, E> laGetStatus) throws E, StructureLockingException;

    /**
     * See {@link #withLock(Object, long, com.almworks.jira.structure.api.util.CallableE)} for details.
     * @param lockKey     key used to distinguish locks from each other
     * @param laGetStatus action to run while holding the lock
     * @throws StructureLockingException if the lock cannot be acquired
     * @throws E                         if the action throws it
     */
    <R, E extends Exception> R withLock(@Nullable T lockKey, CallableE<R, E> laGetStatus) throws E, StructureLockingException;
}
