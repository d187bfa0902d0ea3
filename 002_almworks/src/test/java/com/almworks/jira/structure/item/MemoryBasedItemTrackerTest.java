package com.almworks.jira.structure.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Updates from versions whose changes were dropped, or from before a reset, are total; others list the changes. */
class MemoryBasedItemTrackerTest {
  @Test
  void droppedChangesAndResetGiveTotalUpdates() {
    MemoryBasedItemTracker tracker = new MemoryBasedItemTracker(2, 3);
    DataVersion start = tracker.getCurrentVersion();
    tracker.recordChanges(Arrays.asList(CoreIdentities.folder(1), CoreIdentities.folder(2)));
    DataVersion middle = tracker.getCurrentVersion();
    tracker.recordChange(CoreIdentities.folder(3));
    tracker.recordChange(CoreIdentities.folder(2));

    // Only the two changes made after middle are listed, in the order they were recorded.
    assertEquals(Arrays.asList(CoreIdentities.folder(3), CoreIdentities.folder(2)), new ArrayList<>(tracker.getUpdate(middle).getAffectedItems()));
    // The changes since start were dropped, so that update is total instead of a list.
    assertTrue(tracker.getUpdate(start).isTotalUpdate());
    assertTrue(tracker.getUpdate(tracker.getCurrentVersion()).isEmpty());

    DataVersion beforeReset = tracker.getCurrentVersion();
    tracker.reset();
    // A reset makes the update from every earlier version total.
    assertTrue(tracker.getUpdate(beforeReset).isTotalUpdate());
    // Recording no items leaves the update from the current version empty.
    tracker.recordChanges(Collections.emptyList());
    assertTrue(tracker.getUpdate(tracker.getCurrentVersion()).isEmpty());
  }
}
