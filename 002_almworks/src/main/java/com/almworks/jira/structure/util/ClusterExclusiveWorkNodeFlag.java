/*
 * A daemon thread lets one cluster node claim a named job, using a cluster lock and two shared
 * properties: the owner's node id and a heartbeat timestamp. Every 30 seconds a node that is not
 * the owner checks whether the heartbeat is missing or stale, or the owner is itself, and if so
 * tries to claim the job under the cluster lock. The owner refreshes the heartbeat while it is
 * still recorded, and drops out once another node is recorded. Subclasses react through
 * stateChanged. finish ends the loop and resets the state.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api2g.property.PropertyService;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClusterExclusiveWorkNodeFlag extends Thread {
  private static final Logger log = LoggerFactory.getLogger(com.almworks.jira.structure.util.ClusterExclusiveWorkNodeFlag.class);
  /**
   * A heartbeat older than this is treated as a dead owner; it defaults to 3 minutes from the
   * structure.sync.jdc.lockperiod system property and is never below 1000 ms.
   */
  private final long myLockTimeout = Math.max(1000L, Long.getLong("structure.sync.jdc.lockperiod", TimeUnit.MINUTES.toMillis(3L)).longValue());
  private final long myCheckTimeout = TimeUnit.SECONDS.toMillis(30L);
  private final Object myLock = new Object();


  private final PropertyService myPropertyService;
  private final String myName;
  private final ClusterLock myClusterLock;
  private final String myNodeId;
  /**
   * finish writes myStopped under myLock, and run reads it under the same lock;
   * myExclusiveWorkNode is changed only on the run thread.
   */
  private boolean myStopped = false;
  private boolean myExclusiveWorkNode = false;

  public ClusterExclusiveWorkNodeFlag(@NotNull String name, @Nullable String nodeId, @NotNull ClusterLockService clusterLockService, @NotNull PropertyService propertyService) {
    this.setDaemon(true);
    this.setName("Structure-Exclusive-Work-Node-" + name);
    this.setContextClassLoader(this.getClass().getClassLoader());
    this.myName = name;
    this.myNodeId = StructureUtil.nn(nodeId);
    this.myPropertyService = propertyService;
    this.myClusterLock = clusterLockService.getLockForName(this.getKeyPrefix());
  }

  protected abstract void stateChanged(boolean isExclusiveWorkNode);

  private String getKeyPrefix() {
    return "com.almworks.jira.structure.workNode." + this.myName;
  }

  public String toString() {
    return this.myNodeId;
  }

  private void updateState(boolean isExclusiveWorkNode) {
    // The flag is set before the callback, and callback failures are only logged, so a throwing
    // subclass cannot stop the polling loop.
    this.myExclusiveWorkNode = isExclusiveWorkNode;

    try {
      this.stateChanged(isExclusiveWorkNode);
    } catch (Exception | LinkageError e) {
      log.warn(this + "error happened while changing the state to '" + isExclusiveWorkNode + "'", e);
    }

  }

  private boolean shouldTryToAcquireExclusiveState() {
    long now = System.currentTimeMillis();
    long lastRunTime = this.myPropertyService.getLong(this.getHeartbeatKey(), 0L);
    boolean nobodyIsHoldingTheStatus = lastRunTime == 0L;
    // With the default 180000 ms timeout, a heartbeat written 200000 ms ago counts as dead, while
    // one written 60000 ms ago blocks takeover unless the recorded node id is ours.
    boolean statusIsHeldByADeadNode = now - lastRunTime > this.myLockTimeout;
    boolean shouldTryToTakeExclusiveState = nobodyIsHoldingTheStatus || statusIsHeldByADeadNode || this.isMarkedAsAnExclusiveWorkNode();
    return shouldTryToTakeExclusiveState;
  }

  public void run() {
    try {
      synchronized(this.myLock) {
        while(!this.myStopped) {
          if (!this.myExclusiveWorkNode) {
            if (this.shouldTryToAcquireExclusiveState()) {
              this.tryToAcquireExclusiveStatus();
            }
          } else if (this.isMarkedAsAnExclusiveWorkNode()) {
            this.updateHeartbeatTimestamp();
          } else {
            this.updateState(false);
          }

          // wait releases myLock, so finish can take it and notify, which ends the wait before the
          // 30 s poll interval is up.
          this.myLock.wait(this.myCheckTimeout);
        }

      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Throwable e) {
      log.error(this + ": sync lock thread caught an error, synchronization is under risk!", e);
    } finally {
      // The status is reset on every exit path, so stateChanged(false) follows an earlier
      // stateChanged(true) even after an error or interrupt.
      this.resetExclusiveStatus();
    }

  }

  private String getHeartbeatKey() {
    return this.getKeyPrefix() + ".heartbeat";
  }

  private String getNodeIdKey() {
    return this.getKeyPrefix() + ".nodeId";
  }

  public boolean isMarkedAsAnExclusiveWorkNode() {
    // A missing property reads as the empty string, which matches no node id unless myNodeId is
    // itself empty.
    return this.myPropertyService.getString(this.getNodeIdKey(), "").equals(this.myNodeId);
  }

  private void updateHeartbeatTimestamp() {
    this.myPropertyService.set(this.getHeartbeatKey(), System.currentTimeMillis());
  }

  private void tryToAcquireExclusiveStatus() {
    // tryLock does not block; if another node holds the lock, this round is skipped and retried on
    // the next poll.
    if (this.myClusterLock.tryLock()) {
      boolean acquired = false;

      try {
        // This re-check under the cluster lock covers another node claiming ownership between the
        // unlocked check in run and acquiring the lock.
        if (this.shouldTryToAcquireExclusiveState()) {
          this.myPropertyService.set(this.getNodeIdKey(), this.myNodeId);
          this.updateHeartbeatTimestamp();
          acquired = true;
        }
      } finally {
        this.myClusterLock.unlock();
      }

      if (acquired) {
        log.warn(this + " is now responsible for '" + this.myName + "'!");
        // stateChanged runs after unlock, so slow subclass work never holds the cluster lock.
        this.updateState(true);
      }

    }
  }

  private void resetExclusiveStatus() {
    if (this.myExclusiveWorkNode) {
      this.updateState(false);
      log.warn(this + " is NOT responsible for '" + this.myName + "' anymore!");
    }

  }

  public void finish() {
    try {
      synchronized(this.myLock) {
        this.myStopped = true;
        // Setting the flag and notifying under myLock wakes the waiting loop; interrupt then
        // breaks any other blocking call, and the join waits at most 5 s.
        this.myLock.notify();
      }

      this.interrupt();
      if (this.isAlive()) {
        this.join(5000L);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

  }
}
