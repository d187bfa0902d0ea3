/*
 * Keeps recent synchronizer runs that took measurable time and lists them in the support report.
 * onStartSync creates a SyncEntry whose clock starts at construction. When the caller resolves the
 * entry, resolve0 calls onFinishSync, which drops runs that round to under 1 ms and adds the rest
 * to a buffer of capacity 400. getLogs turns the buffered entries into leaves through toString.
 */
package com.almworks.jira.structure.perfstats;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.sync.SyncInstanceData;

import org.jetbrains.annotations.NotNull;

public class SyncObserver {
  private static final long MIN_MILLIS = 1;
  private static final int SYNC_ENTRIES_COUNT = 400;

  private final CircularBuffer<SyncEntry> mySyncEntries = new CircularBuffer<>(SYNC_ENTRIES_COUNT);

  private final StructurePluginHelper myHelper;

  public SyncObserver(StructurePluginHelper helper) {
    myHelper = helper;
  }

  SyncObserver.SyncEntry onStartSync(SyncInstanceData sync) {
    return new SyncObserver.SyncEntry(sync);
  }

  void onFinishSync(@NotNull SyncObserver.SyncEntry entry) {
    // Uses the rounded duration, so a 0.4 ms run is dropped and a 0.5 ms run is kept.
    if (entry.getDeltaTime() < MIN_MILLIS) {
      return;
    }
    mySyncEntries.add(entry);
  }

  NodeInfo getLogs() {
    return NodeInfo.branch(getText("str.admin.support.performanceAuditLog.syncs"),
      PerformanceObserverImpl.objectsToLeaves(mySyncEntries.getElements()));
  }

  private String getText(String key) {
    return myHelper.getI18n().getText(key);
  }

  /**
   * A non-static inner class, so resolving an entry reports back to the observer that created it.
   */
  public class SyncEntry extends PerformanceObserverImpl.AbstractEntry<Void> {
    private final SyncInstanceData myData;

    public SyncEntry(SyncInstanceData data) {
      myData = data;
    }

    @Override
    protected void resolve0(Void r) {
      onFinishSync(this);
    }

    @Override
    public String toString() {
      // The duration is padded to width 4, giving lines such as "  12; start timestamp; data".
      return String.format("%4d; %s; %s", getDeltaTime(), formatStartTimestamp(), myData);
    }
  }
}
