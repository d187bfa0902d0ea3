/*
 * Records the IDs of changed issues into a fixed-size ring buffer and answers "what changed since
 * version X" for pollers. Each recorded ID bumps a version counter by one, so the difference
 * between two versions is the number of IDs recorded in between. getUpdate returns either those
 * IDs, sorted and de-duplicated, or a full-update marker when the history is too short or too
 * long. Recording starts and stops with the component lifecycle through a listener on the issue
 * event bridge.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.Util;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public class EventBridgeIssueDataTracker extends LifecycleAwareComponent implements IssueDataTracker {
  private static final int HISTORY_SIZE = 20000; // capacity of the ring buffer of changed issue ids
  private static final long MAX_INCREMENTAL_UPDATE = 500L; // if more events must be returned, return a full update

  private final IssueEventBridge myEventBridge;
  private final Object myLock = new Object();
  /**
   * Entries from myTail up to but not including myHead are live; head==tail means empty, so at
   * most HISTORY_SIZE-1 IDs are kept.
   */
  private final long[] myHistoryBuffer = new long[HISTORY_SIZE];
  /**
   * Wraps the same array, so subList reads see what recordIssue writes.
   */
  private final LongArray myBufferArray = new LongArray(myHistoryBuffer);
  private int myHead = 0;
  private int myTail = 0;
  private final AtomicLong myVersion = new AtomicLong(1);

  private final IssueListener myListener = new IssueListener() {
    @Override
    public void onIssueChanged(@NotNull JiraChangeEvent event) {
      if (event == null)
        return;
      for (LongIterator it : event.getAffectedIssuesSorted())
        recordIssue(it.value());
    }
  };

  public EventBridgeIssueDataTracker(IssueEventBridge eventBridge, PluginEventManager pluginEventManager, PluginAccessor pluginAccessor) {
    super(pluginAccessor, pluginEventManager, "data-tracker");
    myEventBridge = eventBridge;
  }

  @Override
  protected void startComponent() {
    myEventBridge.addListener(myListener);
  }

  @Override
  protected void stopComponent() {
    myEventBridge.removeListener(myListener);
  }

  private void recordIssue(long issueId) {
    synchronized (myLock) {
      myHistoryBuffer[myHead] = issueId;
      myHead = inc(myHead);
      // When the write fills the buffer, the oldest entry is dropped by advancing the tail.
      if (myHead == myTail) {
        myTail = inc(myTail);
      }
      myVersion.incrementAndGet();
    }
  }

  private int inc(int idx) {
    int result = idx + 1;
    return (result < HISTORY_SIZE) ? result : result % HISTORY_SIZE;
  }

  @Override
  public DataUpdate getUpdate(long fromVersion) {
    // Unlocked fast path for pollers that are already current.
    if (fromVersion == myVersion.get())
      return null;
    long toVersion;
    LongArray update;
    synchronized (myLock) {
      toVersion = myVersion.get();
      // Each version step is one recorded ID, so n is how many most recent buffer entries the
      // caller has not seen.
      int n = Util.toInt(toVersion - fromVersion);
      if (n == 0)
        return null;
      // A fromVersion ahead of the current version cannot be served incrementally.
      if (n < 0)
        return DataUpdate.full(fromVersion, toVersion);
      int size = myHead - myTail;
      if (size < 0)
        size += HISTORY_SIZE;
      // More than the buffer retains, or more than 500 IDs, forces a full update.
      if (n > size || n > MAX_INCREMENTAL_UPDATE)
        return DataUpdate.full(fromVersion, toVersion);
      // Negative start means the range wraps: with head=3 and n=5, start=-2, so entries
      // 19998..19999 are copied and then 0..2.
      int start = myHead - n;
      if (start >= 0)
        update = new LongArray(myBufferArray.subList(start, myHead));
      else {
        update = new LongArray(n);
        update.addAll(myBufferArray.subList(HISTORY_SIZE + start, HISTORY_SIZE));
        update.addAll(myBufferArray.subList(0, myHead));
      }
    }
    // Sorting and de-duplication run after the lock is released; update is a private copy.
    LongSetBuilder builder = new LongSetBuilder();
    builder.addAll(update);
    LongList sortedIssues = builder.toSortedCollection();
    return new DataUpdate(fromVersion, toVersion, false, sortedIssues);
  }

  @Override
  public long getCurrentVersion() {
    return myVersion.get();
  }
}
