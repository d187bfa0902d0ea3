/*
 * Keeps a record of recent synchronizer runs and answers sync manager queries for performance
 * diagnostics. observe wraps a sync in a handle; when the handle resolves, onFinishSync stores it
 * in a circular buffer of 400 entries if the run took at least one millisecond. getSyncEvents
 * renders the buffer as leaves. The sync manager is set separately and may be null, in which case
 * queries return an empty list or false.
 */
package com.almworks.jira.structure.perfstats.observers;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.sync.SyncInstanceData;
import com.almworks.structure.commons.perfstats.AbstractPerformanceObserverHandle;
import com.almworks.structure.commons.perfstats.CircularBuffer;
import com.almworks.structure.commons.perfstats.PerformanceObserverHandle;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SyncObserver {
    /**
     * Runs whose measured duration is below this, such as 0 ms, are not recorded.
     */
    private static final long MIN_MILLIS = 1;
    private static final int SYNC_ENTRIES_COUNT = 400;
    private final CircularBuffer<SyncHandle> mySyncEntries = new CircularBuffer<>(SYNC_ENTRIES_COUNT);
    @Nullable
    private volatile StructureSyncManager mySyncManager;

    public SyncObserver(StructurePluginHelper structurePluginHelper) {
    }

    public void setSyncManager(@Nullable StructureSyncManager syncManager) {
        mySyncManager = syncManager;
    }

    public PerformanceObserverHandle<Void> observe(SyncInstanceData sync) {
        return new SyncHandle(sync);
    }

    public NodeInfo getSyncEvents() {
        return NodeInfo.branch(
                "Syncs",
                PerformanceLogProvider.objectsToLeaves(mySyncEntries.getElements()));
    }

    @NotNull
    public List<SyncInstance> getSyncInstances(long structureId) {
        // The volatile field is read twice here, so the null check and the call each see whichever
        // manager is set at that moment.
        return mySyncManager == null ? Collections.emptyList() : mySyncManager.getInstalledSynchronizersForStructure(structureId);
    }

    private void onFinishSync(@NotNull SyncHandle entry) {
        if (entry.getDeltaTime() < MIN_MILLIS) {
            return;
        }

        mySyncEntries.add(entry);
    }

    public boolean isSynchronizerEnabled(long syncId) {
        return mySyncManager != null && mySyncManager.isAutosyncEnabled(syncId);
    }

    private class SyncHandle extends AbstractPerformanceObserverHandle<Void> {
        private final SyncInstanceData myData;

        SyncHandle(SyncInstanceData data) {
            myData = data;
        }

        /**
         * This is called by the base handle when the sync run is resolved, and hands the finished
         * handle to the buffer logic.
         */
        @Override
        protected void resolve0(Void result) {
            onFinishSync(this);
        }

        @Override
        public String toString() {
            // Each rendered leaf is the duration, the start time and the sync data, separated by
            // semicolons.
            return String.format("%s; %s; %s", formatDeltaTime(), formatStartDateTime(), myData);
        }
    }
}
