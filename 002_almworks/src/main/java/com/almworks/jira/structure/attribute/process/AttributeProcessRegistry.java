package com.almworks.jira.structure.attribute.process;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.attribute.AttributeLoadingNeedsRestartException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.util.functions.ConsumerE;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps track of running AttributeProcess-es and cache clearings, so that
 * * a starting cache clearing flags the running processes with a matching dimension for restart
 * * no new process with a matching dimension is started while such a cache clearing is in progress
 *
 * Dimensions are compared with AttributeProcessDimension#matches, not with equals.
 */
public class AttributeProcessRegistry extends LifecycleAwareComponent {
    /**
     * Maximum number of wait rounds a new process spends behind clearings before giving up.
     */
    private final int myClearAwaitIterations =
        DarkFeatures.getInteger("structure.attribute.cleanup.awaitIterations", 10);
    private final AttributePerformanceTracker myPerformanceTracker;
    /**
     * Currently running processes, grouped by their dimension.
     */
    private final ConcurrentMap<AttributeProcessDimension, Set<AttributeProcessImpl>> myActiveProcesses;
    /**
     * Write side of the global lock: held while a cache clearing registers itself
     * and flags the matching running processes.
     */
    private final Lock myGlobalClearStartLock;
    /**
     * Read side of the global lock: held while a new process checks for active clearings and registers itself.
     */
    private final Lock myGlobalAddListenerLock;
    /**
     * For a given dimension keeps track of the cache clearings currently in progress.
     */
    private final ConcurrentMap<AttributeProcessDimension, Synchronizer> mySynchronizers;
    private volatile boolean myStopped;

    public AttributeProcessRegistry(AttributePerformanceTracker performanceTracker) {
        myPerformanceTracker = performanceTracker;

        myActiveProcesses = new ConcurrentHashMap<>();

        // One read/write lock: many processes can register concurrently, while a clearing start
        // excludes all of them. This makes "register clearing + flag processes" atomic with
        // respect to "check clearings + register process".
        ReadWriteLock globalLock = new ReentrantReadWriteLock();
        myGlobalClearStartLock = globalLock.writeLock();
        myGlobalAddListenerLock = globalLock.readLock();

        mySynchronizers = new ConcurrentHashMap<>();
    }

    @Override
    protected void stopComponent() {
        myStopped = true;
        // Running processes only observe the stop on their next checkCancelled call.
        for (Set<AttributeProcessImpl> processes : myActiveProcesses.values()) {
            for (AttributeProcessImpl process : processes) {
                process.onPluginStopped();
            }
        }
        // Force-terminating wakes processes waiting in awaitClearCompleted.
        for (Synchronizer sync : mySynchronizers.values()) {
            sync.onPluginStopped();
        }
    }

    /**
     * Flags all running processes with a matching dimension for restart and stalls
     * new processes with a matching dimension until clearAction is done.
     * Make sure that clearAction doesn't call runNewProcess and similar methods,
     * otherwise it waits for itself until the await timeout.
     */
    public void doWithCacheClearingProtection(AttributeProcessDimension dimension, Runnable clearAction) {
        // Registering happens before the action runs and finishing happens in finally, so a
        // failing action still releases waiting processes.
        Synchronizer sync = onCacheClearStart(dimension);
        try {
            clearAction.run();
        } finally {
            onCacheClearFinish(dimension, sync);
        }
    }

    private Synchronizer onCacheClearStart(AttributeProcessDimension dimension) {
        myGlobalClearStartLock.lock();
        try {
            // reuse the live synchronizer for this dimension or create a new one;
            // holding the write lock keeps new processes from registering meanwhile
            Synchronizer synchronizer = mySynchronizers.compute(dimension, (k, sync) -> {
                if (sync != null && sync.myPhaser.register() >= 0)
                    return sync;
                Synchronizer created = new Synchronizer();
                created.onClearStart();
                return created;
            });

            // flag all the currently running matching processes for restart and forget them
            for (AttributeProcessDimension cacheKey : myActiveProcesses.keySet()) {
                if (cacheKey.matches(dimension) )
                    myActiveProcesses.computeIfPresent(cacheKey, (k, processes) -> {
                        for (AttributeProcessImpl process : processes) {
                            process.onCacheClear();
                        }
                        return null;
                    });
            }

            return synchronizer;
        } finally {
            myGlobalClearStartLock.unlock();
        }
    }

    private void onCacheClearFinish(AttributeProcessDimension dimension, Synchronizer synchronizer) {
        synchronizer.onClearFinish();
        // When the last overlapping clearing deregisters, the phaser terminates; the entry is then
        // dropped so matching stays cheap.
        mySynchronizers.computeIfPresent(dimension, (k, sync) -> sync.isTerminated() ? null : sync);
    }

    /**
     * Registers a process that will be stalled by any ongoing matching cache clearing operation
     */
    public void runNewProcess(
        AttributeProcessDimension dimension,
        ConsumerE<AttributeProcess, AttributeProcessException> processBody
    ) throws AttributeProcessException {
        runNewProcess(dimension, (process) -> {
            processBody.accept(process);
            return null;
        });
    }

    /**
     * Registers a process that will be stalled by any ongoing matching cache clearing operation
     */
    public <T> T runNewProcess(
        AttributeProcessDimension dimension,
        FunctionE<AttributeProcess, T, AttributeProcessException> processBody
    ) throws AttributeProcessException {
        // register the process, then compute the result, then unregister the process;
        // registration waits while a matching cache clearing is in progress
        AttributeProcessImpl process = new AttributeProcessImpl(dimension);
        // If the plugin is stopped, this returns without registering; the body still runs but
        // checkCancelled throws immediately.
        addProcessAndWaitActiveClear(process);
        try {
            return processBody.apply(process);
        } finally {
            removeProcess(process);
        }
    }

    private void addProcessAndWaitActiveClear(AttributeProcessImpl process) {
        if (myStopped) {
            process.onPluginStopped();
            return;
        }

        // Each round waits for one clearing phase, up to the timeout. Continuous clearings can
        // exhaust the rounds and make this throw.
        for (int i = 0; i < myClearAwaitIterations; i++) {
            boolean processAdded = tryAddProcess(process);
            // Stop is checked after the attempt, so a wait ended by forceTermination exits here
            // rather than looping.
            if (myStopped) {
                process.onPluginStopped();
                return;
            }

            if (processAdded)
                return;

            myPerformanceTracker.count(AttributePerformanceEvent.PROCESS_CREATION_FAILED);
        }
        myPerformanceTracker.count(AttributePerformanceEvent.PROCESS_CREATION_LIMIT_REACHED);
        throw new StructureRuntimeException("couldn't add attribute loading process, cache clearing stalled");
    }

    private boolean tryAddProcess(AttributeProcessImpl process) {
        Synchronizer sync;
        int phase;
        // The check and the registration happen under the read lock, so no clearing can start
        // between them and miss this process.
        myGlobalAddListenerLock.lock();
        try {
            AttributeProcessDimension dimension = process.getDimension();
            sync = findMatchedSynchronizer(dimension);
            if (sync == null) {
                myActiveProcesses.compute(dimension, (k, processes) -> {
                    if (processes == null)
                        processes = ConcurrentHashMap.newKeySet();
                    processes.add(process);
                    return processes;
                });
                return true;
            }
            // The phase is captured under the lock; waiting on it returns as soon as that phase
            // advances, even if a new clearing began meanwhile.
            phase = sync.getPhaseToAwait();
        } finally {
            myGlobalAddListenerLock.unlock();
        }
        // Waiting happens outside the lock, so clearings can still start and finish.
        sync.awaitClearCompleted(phase);
        return false;
    }

    private Synchronizer findMatchedSynchronizer(AttributeProcessDimension cacheKey) {
        for (Map.Entry<AttributeProcessDimension, Synchronizer> e : mySynchronizers.entrySet()) {
            if (e.getKey().matches(cacheKey) && !e.getValue().isTerminated()) {
                // a cache clearing on a matching dimension is in progress => stall until it is complete
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Unregisters the process
     */
    private void removeProcess(AttributeProcessImpl process) {
        // The set is removed when it becomes empty; doing this inside compute keeps it consistent
        // with concurrent additions to the same dimension.
        myActiveProcesses.computeIfPresent(process.getDimension(), (k, processes) -> {
            processes.remove(process);
            return processes.isEmpty() ? null : processes;
        });
    }

    private static class AttributeProcessImpl implements AttributeProcess {
        private final AttributeProcessDimension myDimension;
        private final List<RunnableE<AttributeProcessException>> myCancellationChecks;
        private volatile boolean myLoadingNeedsRestart;
        private volatile boolean myPluginStopped;

        private AttributeProcessImpl(AttributeProcessDimension dimension) {
            myDimension = dimension;
            myCancellationChecks = new CopyOnWriteArrayList<>();
            myLoadingNeedsRestart = false;
            myPluginStopped = false;
        }

        public void onCacheClear() {
            myLoadingNeedsRestart = true;
        }

        public void onPluginStopped() {
            myPluginStopped = true;
        }

        /**
         * Stop takes precedence over restart; attached checks run only when neither flag is set,
         * in the order they were attached.
         */
        public void checkCancelled() throws AttributeProcessException {
            if (myPluginStopped)
                throw new StructureStoppedException(AttributeProcessRegistry.class.getSimpleName());
            if (myLoadingNeedsRestart)
                throw new AttributeLoadingNeedsRestartException();
            for (RunnableE<AttributeProcessException> check : myCancellationChecks) {
                check.run();
            }
        }

        @Override
        public void attachCancellationCheck(RunnableE<AttributeProcessException> check) {
            myCancellationChecks.add(check);
        }

        public AttributeProcessDimension getDimension() {
            return myDimension;
        }
    }

    /**
     * Wraps a Phaser whose registered parties are the in-flight clearings of one dimension. It
     * terminates when the party count drops to zero.
     */
    private static class Synchronizer {
        private final long myClearAwaitTimeout = DarkFeatures.getLong("structure.attribute.clearAwaitTimeout", 30_000);
        private final Phaser myPhaser;

        public Synchronizer() {
            myPhaser = new Phaser();
        }

        public boolean isTerminated() {
            return myPhaser.isTerminated();
        }

        public void onClearStart() {
            myPhaser.register();
        }

        public void onClearFinish() {
            myPhaser.arriveAndDeregister();
        }

        public void onPluginStopped() {
            myPhaser.forceTermination();
        }

        public int getPhaseToAwait() {
            return myPhaser.getPhase();
        }

        public void awaitClearCompleted(int phase) {
            try {
                // The phaser is never registered when a terminated phase is awaited: that returns
                // at once, and so does a force-terminated phaser.
                myPhaser.awaitAdvanceInterruptibly(phase, myClearAwaitTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new StructureRuntimeException("awaitClearCompleted() was interrupted", e);
            } catch (TimeoutException e) {
                // A clearing that runs longer than the timeout makes the waiting process fail
                // instead of waiting again.
                throw new StructureRuntimeException(e);
            }
        }
    }
}
