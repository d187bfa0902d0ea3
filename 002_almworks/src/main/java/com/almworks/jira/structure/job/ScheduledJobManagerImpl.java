package com.almworks.jira.structure.job;

import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the registered scheduled jobs once a minute from the first job added (a system job of the job manager) and runs those whose time has
 * come in the "system" pool. The last run time is kept in the property table under the job's key, and a run is made
 * under the cluster lock of that key after reading it again, so that one node runs the job for the whole cluster.
 */
public class ScheduledJobManagerImpl extends LifecycleAwareComponent implements ScheduledJobManager {
  private static final Logger logger = LoggerFactory.getLogger(ScheduledJobManagerImpl.class);
  /**
   * One minute. The system property "almworks.scheduledJobs.dev.checkInterval" overrides it.
   */
  private static final long CHECK_INTERVAL = 60000L;

  private final StructureJobManager myJobManager;
  private final PropertyService myPropertyService;
  private final ClusterLockService myLockService;
  private final Map<String, JobWrapper> myWrappers = Collections.synchronizedMap(new HashMap<String, JobWrapper>());
  /**
   * 0 means the check is not scheduled. It is written under this object's lock and read without it
   * when stopping, hence volatile.
   */
  private volatile long myScheduledJobId;

  public ScheduledJobManagerImpl(StructureJobManager jobManager, PropertyService propertyService,
    ClusterLockService lockService)
  {
    myJobManager = jobManager;
    myPropertyService = propertyService;
    myLockService = lockService;
  }

  /**
   * The periodic check starts with the first job added.
   */
  private synchronized void startChecking() {
    // If scheduling failed, the id stays 0 and the next addJob tries again.
    if (myScheduledJobId != 0) return;
    long checkInterval = Long.getLong("almworks.scheduledJobs.dev.checkInterval", CHECK_INTERVAL);
    try {
      myScheduledJobId = myJobManager.schedule(0, checkInterval, new SystemStructureJob() {
        protected void doJob() {
          doScheduledJob();
        }
      });
    } catch (StructureJobException e) {
      logger.error("could not start the scheduled job", e);
    }
  }

  @Override
  protected void stopComponent() {
    // Held so that doScheduledJob's copy of the wrappers cannot interleave with the clear.
    synchronized (myWrappers) {
      for (JobWrapper jw : myWrappers.values()) {
        // This marks each wrapper -1, so a copy still held by a running check cannot start it
        // again.
        jw.cancelIfRunning();
      }
      myWrappers.clear();
    }
    if (myScheduledJobId != 0) myJobManager.cancel(myScheduledJobId);
    logger.info(this + " has stopped");
  }

  @Override
  public void addJob(String jobKey, ScheduledJob job) {
    check();
    startChecking();
    // A replaced wrapper is only logged, not cancelled.
    JobWrapper expunged = myWrappers.put(jobKey, new JobWrapper(jobKey, job));
    if (expunged != null) {
      logger.warn(this + ": job " + job + " expunged job " + expunged.myJob + " for key " + jobKey);
    }
  }

  @Override
  public void forceRun(String jobKey) {
    check();
    JobWrapper jw = myWrappers.get(jobKey);
    // A forced run skips shouldRun here and again under the cluster lock. It is still ignored
    // while the job runs or after it is cancelled.
    if (jw != null) jw.maybeExecute(true);
  }

  @Override
  public void removeJob(String jobKey) {
    // After stop the wrappers are already cleared and cancelled.
    if (isStopped()) return;
    JobWrapper jw = myWrappers.remove(jobKey);
    if (jw != null) jw.cancelIfRunning();
  }

  @Override
  public long getLastRunTime(String jobKey) {
    check();
    JobWrapper jw = myWrappers.get(jobKey);
    // For an unknown key the stored time is read directly, giving 0 if none.
    return jw == null ? readLastRunTime(jobKey) : jw.getLastRunTime();
  }

  void doScheduledJob() {
    List<JobWrapper> jws;
    synchronized (myWrappers) {
      // Iterating a synchronized map needs the map's lock. The jobs run outside it, on the copy.
      jws = new ArrayList<JobWrapper>(myWrappers.values());
    }
    for (JobWrapper jw : jws) {
      if (isStopped()) return;
      jw.maybeExecute(false);
    }
  }

  private long readLastRunTime(String jobKey) {
    try {
      // 0 when unset or unreadable, which shouldRun receives as the last run time.
      return myPropertyService.getLong(jobKey, 0L);
    } catch (RuntimeException e) {
      logger.warn("Error reading property " + jobKey, e);
      return 0L;
    }
  }

  /**
   * myJobId is 0 when idle, positive while running, and -1 once cancelled.
   */
  private class JobWrapper extends SystemStructureJob {
    private final String myKey;
    private final ScheduledJob myJob;
    private long myJobId;
    private long myLastRunTime;
    private boolean myCheckFailureReported;
    private volatile boolean myForced;

    JobWrapper(String key, ScheduledJob job) {
      myKey = key;
      myLastRunTime = readLastRunTime(key);
      myJob = job;
    }

    synchronized long getLastRunTime() {
      return myLastRunTime;
    }

    synchronized void cancelIfRunning() {
      if (myJobId > 0) {
        try {
          myJobManager.cancel(myJobId);
        } catch (Exception e) {
          logger.warn("Error cancelling job " + myJobId, e);
        }
      }
      myJobId = -1;
    }

    synchronized void maybeExecute(boolean force) {
      // Nonzero means a run is in progress (positive) or the wrapper was cancelled (-1).
      if (myJobId != 0) return;
      if (force || shouldRunSafe(myLastRunTime)) {
        // The same wrapper object is submitted on every run, so it is reset first.
        reset();
        // Volatile because doJob reads it on a pool thread.
        myForced = force;
        try {
          // If this throws, myJobId stays 0 and the next check retries.
          myJobId = myJobManager.execute(this, "system");
        } catch (StructureJobException e) {
          logger.error("Failed to execute job " + myJob, e);
        }
      }
    }

    private boolean shouldRunSafe(long lastRunTime) {
      try {
        return myJob.shouldRun(lastRunTime);
      } catch (ThreadDeath e) {
        // ThreadDeath must propagate. Every other Throwable, Errors included, means "do not run".
        throw e;
      } catch (Throwable e) {
        // Warns once per wrapper and then logs at debug, so a check that keeps failing does not
        // fill the log every minute.
        if (!myCheckFailureReported) {
          logger.warn("Call to shouldRun() failed for job " + myJob, e);
          myCheckFailureReported = true;
        } else {
          logger.debug("Call to shouldRun() failed for job " + myJob, e);
        }
        return false;
      }
    }

    protected void doJob() throws Exception {
      // The lock name is per key and shared by all nodes, so only one node runs a given job at a
      // time.
      ClusterLock lock = myLockService.getLockForName("structure.scheduledJob." + myKey);
      try {
        // Another node is running it. The outer finally still returns myJobId to 0.
        if (!lock.tryLock()) return;
        try {
          // another node may have run the job since this node read the time
          long lastRunTime = readLastRunTime(myKey);
          if (!myForced && !shouldRunSafe(lastRunTime)) {
            synchronized (this) {
              // Adopts the time another node recorded, so the next check starts from it.
              myLastRunTime = lastRunTime;
            }
            return;
          }
          // Taken before the run, so the recorded time is when the run started.
          long now = System.currentTimeMillis();
          try {
            myJob.run();
          } finally {
            // Recorded even when run() throws, so a failing job waits for its next turn instead of
            // retrying at every check.
            synchronized (this) {
              myLastRunTime = now;
            }
            // Written before unlocking, so the next node to take the lock reads this time.
            myPropertyService.set(myKey, String.valueOf(now));
          }
        } finally {
          lock.unlock();
        }
      } finally {
        synchronized (this) {
          // Left at -1 if the wrapper was cancelled during the run, so it never runs again.
          if (myJobId > 0) myJobId = 0;
        }
      }
    }
  }
}
