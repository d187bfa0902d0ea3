/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.util.concurrent;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ManagedLocks {
    private ManagedLocks() {
    }

    /** One read-write lock a key, kept while someone holds on to it. */
    public static <T> Function<T, ManagedLock.ReadWrite> weakReadWriteManagedLockFactory() {
        final Map<T, ManagedLock.ReadWrite> locks = new WeakHashMap<>();
        return new Function<T, ManagedLock.ReadWrite>() {
            @Override
            public synchronized ManagedLock.ReadWrite get(T key) {
                return locks.computeIfAbsent(key, k -> readWrite(new ReentrantReadWriteLock()));
            }
        };
    }

    private static ManagedLock.ReadWrite readWrite(final ReadWriteLock lock) {
        final ManagedLock read = managed(lock.readLock());
        final ManagedLock write = managed(lock.writeLock());
        return new ManagedLock.ReadWrite() {
            @Override
            public ManagedLock read() {
                return read;
            }

            @Override
            public ManagedLock write() {
                return write;
            }
        };
    }

    private static ManagedLock managed(final Lock lock) {
        return new ManagedLock() {
            @Override
            public <R> R withLock(Supplier<R> supplier) {
                lock.lock();
                try {
                    return supplier.get();
                } finally {
                    lock.unlock();
                }
            }
        };
    }
}
