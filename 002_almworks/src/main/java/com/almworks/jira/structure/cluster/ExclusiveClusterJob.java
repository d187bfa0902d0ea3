package com.almworks.jira.structure.cluster;

import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.lucene.ReindexLocker;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A periodic system job whose work is done by one run at a time and, on Data Center, by the node that holds the
 * work-node flag only. A scheduled run skips when the host is reindexing, the database is locked, another run is
 * in progress or another node holds the flag.
 */
public abstract class ExclusiveClusterJob extends SystemStructureJob {
  private static final Logger log = LoggerFactory.getLogger(ExclusiveClusterJob.class);
  /**
   * Kept in nanoseconds because it is compared with System.nanoTime().
   */
  private static final long LOG_THROTTLE_INTERVAL = TimeUnit.MINUTES.toNanos(1);

  private final AOHelper myActiveObjects;
  private final ReindexLocker myReindexLocker;
  @Nullable
  private final ClusterExclusiveWorkNodeFlag myWorkNodeFlag;
  private final ReentrantLock myJobLock = new ReentrantLock();
  private final Condition myJobFinished = myJobLock.newCondition();
  private volatile boolean myShutdown;
  private boolean myJustStarted = true;
  private long myLastTimeSkipLogged;

  protected ExclusiveClusterJob(AOHelper activeObjects, ReindexLocker reindexLocker,
    @Nullable ClusterExclusiveWorkNodeFlag workNodeFlag)
  {
    myActiveObjects = activeObjects;
    myReindexLocker = reindexLocker;
    myWorkNodeFlag = workNodeFlag;
  }

  /** Throws {@link StructureStoppedException} when the plug-in is stopped. */
  public abstract void check();

  /** The work of one run, under the job lock. */
  public abstract void doJobLocked() throws StructureStoppedException;

  /** Drops the state kept between runs; called under the job lock on shutdown. */
  public abstract void cleanup();

  /** True during the first run after the job was started (or shut down and started again). */
  protected boolean isJustStarted() {
    return myJustStarted;
  }

  @Override
  protected void doJob() {
    check();
    // Every scheduled run clears the shutdown mark, so a job started again after shutdown() runs
    // normally.
    myShutdown = false;
    if (!myReindexLocker.isIndexUseProbablyPossible()) {
      long now = System.nanoTime();
      // 0 means nothing has been logged yet, so the first skip always logs. After that it logs at
      // most once a minute.
      if (myLastTimeSkipLogged == 0 || now - myLastTimeSkipLogged > LOG_THROTTLE_INTERVAL) {
        myLastTimeSkipLogged = now;
        log.warn("Structure cannot lock the index against full reindex - is full reindex in progress? " + this + " is skipped this time.");
      }
      return;
    }
    // A locked database skips the run without logging.
    if (myActiveObjects.isLocked()) return;
    // tryLock keeps the scheduler thread from waiting behind a long run.
    if (!myJobLock.tryLock()) return; // another run is in progress
    try {
      if (myWorkNodeFlag != null && !myWorkNodeFlag.isExclusiveWorkNode()) return; // another node does the work
      runLocked();
    } finally {
      // Waiters are woken even when the run was skipped by the flag or threw. Runs that returned
      // before taking the lock signal nothing.
      myJobFinished.signalAll();
      myJobLock.unlock();
    }
  }

  private void runLocked() {
    try {
      doJobLocked();
    } catch (StructureStoppedException e) {
      log.info("Structure data isn't accessible", e);
    } finally {
      // Cleared even if the first run failed or found the data inaccessible.
      myJustStarted = false;
    }
  }

  /** Runs the job now in the calling thread, waiting for a run in progress to finish. */
  public void runSyncJob() {
    // Blocks until a run in progress ends. The reindex, database lock and work-node checks are not
    // made here.
    myJobLock.lock();
    try {
      runLocked();
    } finally {
      myJobFinished.signalAll();
      myJobLock.unlock();
    }
  }

  /**
   * @return false if the job is being shut down or this node no longer holds the work-node flag: the run
   * should stop and leave the remaining work for later
   */
  protected boolean checkSyncFlag() {
    if (myShutdown) return false;
    // Each call reads the flag from the database and, while this node holds it, refreshes the
    // heartbeat.
    return myWorkNodeFlag == null || myWorkNodeFlag.isExclusiveWorkNode();
  }

  public boolean waitUntilNextRunFinishes(long time, TimeUnit unit) throws InterruptedException {
    myJobLock.lock();
    try {
      // Returns false when the time runs out before any run signals.
      return myJobFinished.await(time, unit);
    } finally {
      myJobLock.unlock();
    }
  }

  /**
   * Stops the job: waits for a run in progress at most {@code timeMillis}, then cleans up.
   * @return true if the job shut down, false if the time ran out
   */
  public boolean shutdown(long timeMillis) throws InterruptedException {
    // Set before waiting, so a run calling checkSyncFlag() stops early and frees the lock sooner.
    myShutdown = true;
    boolean locked = myJobLock.tryLock();
    if (!locked) {
      log.warn("waiting for " + this + " to finish");
      locked = myJobLock.tryLock(timeMillis, TimeUnit.MILLISECONDS);
    }
    // On timeout nothing is cleaned up and the shutdown mark stays set.
    if (!locked) return false;
    try {
      cleanup();
      // The next run reports isJustStarted() as true.
      myJustStarted = true;
    } finally {
      myJobLock.unlock();
    }
    return true;
  }
}
