/*
 * Decides whether an autosync may run by counting, for each sync, how often its pending events
 * were caused by other syncs' changes since the last user change. Impl registers listeners for
 * issue and structure changes: a change made while no sync is running on the thread clears every
 * counter, and a change made by a running sync lets that sync's frozen counters grow again.
 * shouldRun adds one count per distinct invoker, refuses when a count passes the limit, and then
 * freezes the counters so repeated checks don't inflate them. create returns a no-op guard when
 * the disabling system property is set.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.SequentialStructureListener;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prevents Autosync processes from re-running in response to very recent changes they made.
 * Supposed to be stopgap mechanism, use only if it's impossible to write simple and robust conditions that filter
 * unwanted events from triggering sync re-run.
 *
 * Disable by adding JVM property `-Dstructure.sync.guard.disable=true`
 *
 * TODO move simple events-based checks from to {@link com.almworks.jira.structure.api.sync.SynchronizerTrigger}
 *      implementations to queue layer
 */
abstract class SynchronizersPositiveFeedbackGuard {
  private static final Logger log = LoggerFactory.getLogger(SynchronizersPositiveFeedbackGuard.class);

  /**
   * Boolean.getBoolean reads a JVM system property and yields false when it is absent, so the
   * guard is active by default.
   */
  private static final boolean DISABLED =  Boolean.getBoolean("structure.sync.guard.disable");
  /**
   * The no-op guard keeps no state, so a single shared instance is enough.
   */
  private static final SynchronizersPositiveFeedbackGuard DUMMY = new Dummy() {};

  /**
   * A sync is blocked once the count for any single invoker is greater than this value, not equal
   * to it; 10 is the second argument to Util.iv.
   */
  private static final int MAX_AUTOSYNCS_WITHOUT_USER_CHANGES =
    Util.iv(System.getProperty("structure.sync.guard.maxAutosyncsWithoutUserChanges"), 10);

  public static SynchronizersPositiveFeedbackGuard create() {
    return DISABLED ? DUMMY : new Impl();
  }

  public abstract void attach(IssueEventBridge eventBridge, StructureManager structureManager);

  public abstract void detach(IssueEventBridge eventBridge, StructureManager structureManager);

  public abstract boolean shouldRun(long syncId, List<SyncEvent> syncEvents);

  public abstract void onChangeByUser();

  private static class Impl extends SynchronizersPositiveFeedbackGuard {
    /**
     * Keyed by the id of the sync being checked, not by the invoker; each value maps invoker sync
     * ids to counts and is either growing or fixed.
     */
    private final ConcurrentHashMap<Long, InvokeCounters> myBySyncInvokeCount = Util.concurrentHashMap();

    private final IssueListener myIssueListener = new IssueListener() {
      @Override
      public void onIssueChanged(@NotNull JiraChangeEvent event) {
        // Changes made while a sync is running are attributed to that sync; all others count as user changes.
        recordChange(ThreadLocals.getRunningSyncInstanceId());
      }
    };

    private final SequentialStructureListener<?> myStructureListener = new SequentialStructureListener<Object>() {
      @Override
      public Object onStructureChangedLocked(@NotNull Map<Long, StructureListener.StructureChanges> affectedMap) {
        recordChange(ThreadLocals.getRunningSyncInstanceId());
        // TODO currently structure id is ignored. This is fine as long as there're no situations when a change to
        // one sync (i.e. structure) may trigger another sync of the same structure
        return null;
      }

      // The locked step already did all the work and returns null, so there is nothing left to do
      // here.
      @Override
      public void onStructureChangedUnlocked(List<Object> lockedResults) {
      }
    };

    @Override
    public void attach(IssueEventBridge eventBridge, StructureManager structureManager) {
      log.info("starting");
      eventBridge.addListener(myIssueListener);
      structureManager.addListener(myStructureListener);
    }

    @Override
    public void detach(IssueEventBridge eventBridge, StructureManager structureManager) {
      eventBridge.removeListener(myIssueListener);
      structureManager.removeListener(myStructureListener);
    }

    private void recordChange(@Nullable Long syncId) {
      if(syncId == null) {
        onChangeByUser();
      } else {
        InvokeCounters counters = myBySyncInvokeCount.get(syncId);
        // Only fixed counters are swapped; growing ones already accept increments.
        if (counters != null && counters.isFixed()) {
          InvokeCounters prev = myBySyncInvokeCount.put(syncId, counters.letGrow());
          // A null result means the entry vanished between get and put, for example when
          // onChangeByUser cleared the map, so the put is undone to keep that reset.
          if (prev == null) {
            myBySyncInvokeCount.remove(syncId);
          }
        }
      }
    }

    @Override
    public void onChangeByUser() {
      // Resets every sync at once, so all counts start again from zero.
      myBySyncInvokeCount.clear();
    }

    @Override
    public boolean shouldRun(long syncId, List<SyncEvent> syncEvents) {
      InvokeCounters countersBefore = myBySyncInvokeCount.get(syncId);
      // A sync seen for the first time gets fresh counters, which are stored only through
      // fixCounters below.
      InvokeCounters counters = countersBefore != null ? countersBefore : new GrowingInvokeCounters();
      LongArray invokers = getInvokers(syncEvents);
      if (invokers != null) {
        // Deduplication makes each invoker count once per call, so events from syncs 5, 5 and 7
        // add one to 5 and one to 7.
        invokers.sortUnique();
        for (LongIterator li : invokers) {
          // On fixed counters this does nothing, so repeated checks with no change by this sync in
          // between leave the counts unchanged.
          counters.incCount(li.value());
        }
        //noinspection SuspiciousMethodCalls
        for (Long invoker : counters.getModSyncIds()) {
          int count = counters.getCount(invoker);
          // With the default limit of 10, the eleventh triggering by the same invoker is the first
          // to be refused.
          if (count > MAX_AUTOSYNCS_WITHOUT_USER_CHANGES) {
            // A warning is logged only while the counters were still growing; later refusals on
            // the frozen counters log at debug level.
            logPrevention(syncId, invoker, count, !counters.isFixed());
            fixCounters(syncId, counters, countersBefore);
            return false;
          }
        }
        fixCounters(syncId, counters, countersBefore);
        return true;
      }
      log.debug("user change detected, allowing {} to run", syncId, syncEvents);
      // An event with an unknown invoker counts as a user change for this sync alone, so only its
      // own counters are dropped.
      myBySyncInvokeCount.remove(syncId);
      return true;
    }

    /**
     * @return List of autosync ids which invoked the provided list of events, null if at least one of
     *         the events' invoker is unknown, and shouldn't be blocked by the guard.
     */
    private static LongArray getInvokers(List<SyncEvent> syncEvents) {
      // An empty event list yields an empty array, not null, so shouldRun counts nothing, freezes
      // the counters and allows the run.
      LongArray invokers = new LongArray();
      for (SyncEvent event : syncEvents) {
        Long invokerId = event.getSynchronizerId();
        if (invokerId != null) {
          invokers.add(invokerId);
        } else {
          return null;
        }
      }
      return invokers;
    }

    private static void logPrevention(long syncId, Long invoker, int count, boolean firstTime) {
      String msg = (
        "autosync #{} was prevented from running: was invoked {} times because of changes made by sync #{} " +
        "after the last user changes");
      Object[] params = { syncId, count, invoker };
      if (firstTime) {
        log.warn(msg, params);
      } else {
        log.debug(msg, params);
      }
    }

    /**
     * Freezing after each decision means counts can only rise again after this sync itself makes a
     * change.
     */
    private void fixCounters(long syncId, InvokeCounters counters, InvokeCounters countersBefore) {
      InvokeCounters prev = myBySyncInvokeCount.put(syncId, counters.fix());
      // If an entry existed before but put found none, the map was cleared concurrently; removing
      // the new entry respects that user change, while a first-time entry is kept.
      if (prev == null && countersBefore != null) {
        myBySyncInvokeCount.remove(syncId);
      }
    }

    /**
     * Per-invoker counts for one sync; a fixed view ignores increments until letGrow returns the
     * growing form.
     */
    interface InvokeCounters {
      int getCount(long modSyncId);
      void incCount(long modSyncId);
      Set<Long> getModSyncIds();
      InvokeCounters letGrow();
      InvokeCounters fix();
      boolean isFixed();
    }

    static class GrowingInvokeCounters implements InvokeCounters {
      private final Map<Long, Integer> myCounts = Maps.newHashMap();

      @Override
      public int getCount(long modSyncId) {
        return Util.nni(myCounts.get(modSyncId));
      }

      @Override
      public void incCount(long modSyncId) {
        myCounts.put(modSyncId, getCount(modSyncId) + 1);
      }

      @Override
      public Set<Long> getModSyncIds() {
        // The map's own key set is returned, so it reflects any later increments.
        return myCounts.keySet();
      }

      @Override
      public InvokeCounters letGrow() {
        return this;
      }

      @Override
      public InvokeCounters fix() {
        // The fixed view wraps this same object, so its counts are shared and letGrow later
        // returns this instance with its counts intact.
        return new FixedInvokeCounters(this);
      }

      @Override
      public boolean isFixed() {
        return false;
      }
    }

    private static class FixedInvokeCounters implements InvokeCounters {
      private final InvokeCounters myDelegate;

      public FixedInvokeCounters(GrowingInvokeCounters delegate) {
        myDelegate = delegate;
      }

      @Override
      public int getCount(long modSyncId) {
        return myDelegate.getCount(modSyncId);
      }

      /**
       * Increments are dropped while fixed; this is what stops repeated checks from inflating
       * counts.
       */
      @Override
      public void incCount(long modSyncId) {}

      @Override
      public Set<Long> getModSyncIds() {
        return myDelegate.getModSyncIds();
      }

      @Override
      public InvokeCounters letGrow() {
        return myDelegate.letGrow();
      }

      @Override
      public InvokeCounters fix() {
        return this;
      }

      @Override
      public boolean isFixed() {
        return true;
      }
    }
  }

  /**
   * Allows every run and registers no listeners, so nothing is ever counted.
   */
  private static class Dummy extends SynchronizersPositiveFeedbackGuard {

    @Override
    public void attach(IssueEventBridge eventBridge, StructureManager structureManager) { }

    @Override
    public void detach(IssueEventBridge eventBridge, StructureManager structureManager) { }

    @Override
    public boolean shouldRun(long syncId, List<SyncEvent> syncEvents) {
      return true;
    }

    @Override
    public void onChangeByUser() { }
  }
}
