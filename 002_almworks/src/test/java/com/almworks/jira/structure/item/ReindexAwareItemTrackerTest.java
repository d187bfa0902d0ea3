package com.almworks.jira.structure.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** A remote issue change is recorded once this node has reindexed the issue, or after the longest wait; other items at once. */
class ReindexAwareItemTrackerTest {
  @Test
  void remoteIssueChangesWaitForReindex() {
    // This is the tracker's clock, moved only by the test. The remote changes are recorded at
    // 1000.
    AtomicLong now = new AtomicLong(1000);
    ReindexAwareItemTracker tracker = new ReindexAwareItemTracker(new ReindexAwareItemTracker.Env() {
      @Override
      public long currentTimeMillis() {
        return now.get();
      }

      @Override
      public long getMaxReindexWaitMillis() {
        return 500;
      }
    }, new MemoryBasedItemTracker());
    DataVersion start = tracker.getCurrentVersion();
    tracker.recordRemoteChanges(Arrays.asList(CoreIdentities.issue(1), CoreIdentities.issue(2), CoreIdentities.folder(3)));
    // The folder shows at once, while both issues wait for their reindex.
    assertEquals(Arrays.asList(CoreIdentities.folder(3)), new ArrayList<>(tracker.getUpdate(start).getAffectedItems()));

    DataVersion afterFolder = tracker.getCurrentVersion();
    // The reindex of issue 2 releases that issue alone; issue 1 still waits.
    tracker.reindexDone(LongArray.create(2));
    assertEquals(Arrays.asList(CoreIdentities.issue(2)), new ArrayList<>(tracker.getUpdate(afterFolder).getAffectedItems()));

    DataVersion afterReindex = tracker.getCurrentVersion();
    // 1000 + 499 = 1499 is still under the 500 ms wait, so nothing new shows.
    now.addAndGet(499);
    assertTrue(tracker.getUpdate(afterReindex).isEmpty());
    // At 1500 the wait is over, and issue 1 is released without its reindex.
    now.addAndGet(1);
    assertEquals(Arrays.asList(CoreIdentities.issue(1)), new ArrayList<>(tracker.getUpdate(afterReindex).getAffectedItems()));
  }
}
