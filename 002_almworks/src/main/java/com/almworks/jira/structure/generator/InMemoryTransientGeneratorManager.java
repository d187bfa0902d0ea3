/*
 * Keeps transient generators in memory. An atomic counter issues primary keys, a hash map holds
 * the specs, and a read-write lock lets lookups run in parallel while puts and removes are
 * exclusive. Keys are turned into transient-partition IDs on create and back into keys on lookup
 * or delete.
 */
package com.almworks.jira.structure.generator;

import com.almworks.integers.wrappers.IntObjHppcOpenHashMap;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.row.IdPartitioning;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InMemoryTransientGeneratorManager implements TransientGeneratorManager {
    private final AtomicInteger myLastPK = new AtomicInteger();
    private final IntObjHppcOpenHashMap<GeneratorSpec> myGenerators = new IntObjHppcOpenHashMap<>();
    private final Lock myReadLock;
    private final Lock myWriteLock;

    public InMemoryTransientGeneratorManager() {
        ReadWriteLock rwl = new ReentrantReadWriteLock();
        myReadLock = rwl.readLock();
        myWriteLock = rwl.writeLock();
    }

    @Override
    public long createGenerator(@NotNull GeneratorSpec spec) {
        // The key is taken before locking but atomically, so concurrent creates still get distinct
        // keys; the first key is 1, and keys of deleted generators are not reused.
        int pk = myLastPK.incrementAndGet();
        myWriteLock.lock();
        try {
            myGenerators.put(pk, spec);
        } finally {
            myWriteLock.unlock();
        }
        return IdPartitioning.toIdFromTransient(pk);
    }

    @Nullable
    @Override
    public GeneratorSpec getGenerator(long genId) {
        assert IdPartitioning.isTransientId(genId) : genId;
        myReadLock.lock();
        try {
            return myGenerators.get(IdPartitioning.fromIdToTransient(genId));
        } finally {
            myReadLock.unlock();
        }
    }

    @Override
    public boolean deleteGenerator(long genId) {
        assert IdPartitioning.isTransientId(genId) : genId;
        myWriteLock.lock();
        try {
            // Returns true only if a spec was present, so deleting the same ID twice gives false
            // the second time.
            return myGenerators.remove(IdPartitioning.fromIdToTransient(genId)) != null;
        } finally {
            myWriteLock.unlock();
        }
    }
}
