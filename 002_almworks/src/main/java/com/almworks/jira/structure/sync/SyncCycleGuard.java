package com.almworks.jira.structure.sync;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongParallelList;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.sync.SyncEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds synchronizers that keep answering each other's changes: sync A runs on changes made by sync B, whose
 * run (itself on changes made by A) changed something, and so on. When two instances have done this more than
 * {@link #getMaxAutosyncs()} runs in a row, the pair is reported as a cycle and the run is skipped; the job then
 * disables both (unless stopping is turned off) and mails their owners.
 * <p>Used by the synchronization job thread only.
 */
class SyncCycleGuard {
  /**
   * Instances whose last run changed something; each flag is used up by one detectCycle call.
   */
  private final Set<Long> myProductive = new HashSet<>();
  /**
   * For each instance, the other instances whose events its latest run answered.
   */
  private final Map<Long, Set<Long>> myTriggers = new HashMap<>();
  /**
   * How many productive answers in a row have ended at the instance.
   */
  private final Map<Long, Integer> myRounds = new HashMap<>();
  private final LongParallelList myDetectedCycles = new LongParallelList(new LongArray(), 2);

  boolean isStopEnabled() {
    return !DarkFeatures.getBoolean("structure.sync.cycle.stop.disabled");
  }

  int getMaxAutosyncs() {
    return DarkFeatures.getInteger("structure.sync.cycle.maxAutosyncs", 100);
  }

  /** The previous run of the instance changed something (its own changes are among the new events). */
  void prevRunWasProductive(long instanceId) {
    myProductive.add(instanceId);
  }

  /**
   * Records that the instance is about to run on the events.
   * @return true if this run closes a cycle, which is then recorded
   */
  boolean detectCycle(long instanceId, Iterable<? extends SyncEvent> events) {
    Set<Long> triggers = new HashSet<>();
    for (SyncEvent event : events) {
      Long by = event.getSyncInstanceId();
      // Unboxed, so ids compare by value; an instance's own changes never count as a trigger.
      if (by != null && by != instanceId) triggers.add(by);
    }
    myTriggers.put(instanceId, triggers);
    // Consumes the flag: an unproductive run leaves rounds at 0 and resets the instance's count.
    boolean productive = myProductive.remove(instanceId);
    int rounds = 0;
    long other = 0;
    for (Long t : triggers) {
      Set<Long> theirs = myTriggers.get(t);
      if (productive && theirs != null && theirs.contains(instanceId)) {
        other = t;
        // E.g. A answers B (1), B answers A (2), and so on; with the default 100, the 101st answer
        // in a row is reported.
        rounds = myRounds.getOrDefault(t, 0) + 1;
        break;
      }
    }
    if (rounds == 0) {
      myRounds.remove(instanceId);
      return false;
    }
    if (rounds > getMaxAutosyncs()) {
      // Both counts are cleared, so the pair starts from zero if it runs again.
      myRounds.remove(instanceId);
      myRounds.remove(other);
      myDetectedCycles.add(instanceId, other);
      return true;
    }
    myRounds.put(instanceId, rounds);
    return false;
  }

  /** @return the pairs of instances found in cycles since the last call */
  LongParallelList drainDetectedCycles() {
    // A copy, so the caller keeps the pairs after the guard's list is cleared.
    LongParallelList r = new LongParallelList(new LongArray(), 2);
    LongParallelList.Iterator it = myDetectedCycles.iterator(0);
    long[] pair = new long[2];
    while (it.hasNext()) {
      it.next(pair);
      r.add(pair[0], pair[1]);
    }
    myDetectedCycles.clear();
    return r;
  }
}
