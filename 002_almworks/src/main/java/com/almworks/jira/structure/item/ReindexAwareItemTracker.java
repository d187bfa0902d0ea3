package com.almworks.jira.structure.item;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.event.index.IssueReindexListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The in-memory tracker of a cluster node, aware of this node's index: an issue changed on another node is recorded
 * once this node has reindexed it (or, at the latest, after the longest wait), so that readers do not load it from an
 * index that does not show the change yet. Other remote items and local changes are recorded at once.
 */
public class ReindexAwareItemTracker implements RemoteChangesAwareItemTracker, IssueReindexListener {
  /** The clock and the longest wait for a remote issue's reindex. */
  public interface Env {
    long currentTimeMillis();

    long getMaxReindexWaitMillis();
  }

  public static Env prodEnv() {
    return new Env() {
      @Override
      public long currentTimeMillis() {
        return System.currentTimeMillis();
      }

      @Override
      public long getMaxReindexWaitMillis() {
        // Default wait is 10000 ms, overridable by the dark feature
        // "structure.reindexAwareItemTracker.maxWait".
        return DarkFeatures.getLong("structure.reindexAwareItemTracker.maxWait", 10000);
      }
    };
  }

  private final Env myEnv;
  private final MemoryBasedItemTracker myDelegate;
  /** Remote issue changes waiting for this node's reindex: issue id to the time received, oldest first. */
  private final LinkedHashMap<Long, Long> myPendingIssues = new LinkedHashMap<>();

  public ReindexAwareItemTracker(Env env, MemoryBasedItemTracker delegate) {
    myEnv = env;
    myDelegate = delegate;
  }

  @Override
  public void recordRemoteChanges(Iterable<ItemIdentity> ids) {
    List<ItemIdentity> others = new ArrayList<>();
    synchronized (myPendingIssues) {
      long now = myEnv.currentTimeMillis();
      for (ItemIdentity id : ids) {
        // Null ids are dropped. Issues with a non-long identity are recorded at once, like other
        // items.
        if (id == null) continue;
        if (CoreIdentities.isIssue(id) && id.isLongId()) {
          // putIfAbsent keeps the first time received, so a repeated change neither postpones the
          // deadline nor moves the entry out of oldest-first order.
          myPendingIssues.putIfAbsent(id.getLongId(), now);
        } else {
          others.add(id);
        }
      }
    }
    // Called outside the lock so that the delegate's own locking never nests inside
    // myPendingIssues.
    myDelegate.recordChanges(others);
    recordOverdue();
  }

  @Override
  public void recordChange(ItemIdentity id) {
    myDelegate.recordChange(id);
  }

  @Override
  public void recordChanges(Iterable<ItemIdentity> ids) {
    myDelegate.recordChanges(ids);
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    // Overdue issues are flushed first so that the returned version already includes them.
    recordOverdue();
    return myDelegate.getCurrentVersion();
  }

  @NotNull
  @Override
  public ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    recordOverdue();
    return myDelegate.getUpdate(fromVersion);
  }

  @Override
  public void reset() {
    synchronized (myPendingIssues) {
      myPendingIssues.clear();
    }
    myDelegate.reset();
  }

  /** The reindexed issues count as changed (the waiting ones among them too). */
  @Override
  public void reindexDone(LongSizedIterable issueIds) {
    synchronized (myPendingIssues) {
      for (LongIterator it : issueIds) {
        myPendingIssues.remove(it.value());
      }
    }
    // Every reindexed issue is passed on, not only the pending ones, since a local change also
    // needs the new index.
    myDelegate.reindexDone(issueIds);
  }

  @Override
  public void fullReindexDone() {
    reset();
  }

  @Override
  public void projectReindexDone(long projectId) {
    // Any project's reindex clears all waiting issues and resets the delegate.
    reset();
  }

  /** Records the remote issue changes that have waited longer than the longest wait. */
  private void recordOverdue() {
    List<ItemIdentity> overdue = new ArrayList<>();
    synchronized (myPendingIssues) {
      // Returning here skips the delegate call below, so an empty queue costs one lock and no
      // update.
      if (myPendingIssues.isEmpty()) return;
      // With a 10000 ms wait at time 50000, the cutoff is 40000. An issue received at 40000 is
      // recorded, and one received at 40001 keeps waiting.
      long before = myEnv.currentTimeMillis() - myEnv.getMaxReindexWaitMillis();
      for (Iterator<Map.Entry<Long, Long>> it = myPendingIssues.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Long, Long> e = it.next();
        if (e.getValue() > before) break;
        overdue.add(CoreIdentities.issue(e.getKey()));
        it.remove();
      }
    }
    // Outside the lock for the same reason as in recordRemoteChanges; the list may be empty.
    myDelegate.recordChanges(overdue);
  }
}
