/*
 * Runs registered ScheduledJob instances from one repeating system job that the Starter schedules
 * with the StructureJobManager. The job fires every 60 seconds unless a system property overrides
 * the interval. Each tick, doScheduledJob walks a snapshot of the wrappers, and each idle wrapper
 * asks its job whether to run, given the last run time. A job that should run is submitted as its
 * own job. When that job finishes, its start time is saved as a backend property under the
 * registration key, so it survives restarts. stopComponent cancels running jobs, empties the
 * registry and cancels the timer, after which most public calls throw.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages SCHEDULED JOBS (jobs that are checked periodically whether they should run).
 */
public class ScheduledJobManager extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(ScheduledJobManager.class);
  private static final long CHECK_INTERVAL = 60000L;

  private final StructureBackendManager myBackendManager;
  private final StructureJobManager myJobManager;
  /**
   * Volatile because the starter writes it and stopComponent reads it, possibly on different
   * threads.
   */
  private volatile long myScheduledJobId;
  /**
   * Once true, check throws, removeJob and doScheduledJob return early, and doStart schedules
   * nothing.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);
  private final Starter myStarter = new Starter("ScheduledJobManager") {
    protected void doStart() {
      if (!myStopped.get()) {
        try {
          long checkInterval = Long.getLong("almworks.scheduledJobs.dev.checkInterval", CHECK_INTERVAL);
          myScheduledJobId = myJobManager.schedule(0, checkInterval, new SystemStructureJob() {
            protected void doJob() throws Exception {
              doScheduledJob();
            }
          });
        } catch (StructureJobException e) {
          logger.error("could not start the scheduled job", e);
        }
      }
    }
  };
  /**
   * The key also names the backend property holding the job's last run time. Iterating over values
   * must hold the map's lock.
   */
  private final Map<String, JobWrapper> myWrappers = Collections.synchronizedMap(new HashMap<String, JobWrapper>());

  public ScheduledJobManager(PluginAccessor pluginAccessor, PluginEventManager eventManager, StructureBackendManager backendManager,
    StructureJobManager jobManager)
  {
    super(pluginAccessor, eventManager, "scheduled-job-manager");
    myBackendManager = backendManager;
    myJobManager = jobManager;
  }

  protected void startComponent() {
    myStarter.start();
  }

  protected void stopComponent() {
    // compareAndSet lets only the first stop call perform the teardown.
    if (myStopped.compareAndSet(false, true)) {
      synchronized (myWrappers) {
        for (JobWrapper jw : myWrappers.values()) {
          jw.cancelIfRunning();
        }
        myWrappers.clear();
      }
      myJobManager.cancel(myScheduledJobId);
      logger.info(this + " has stopped");
    }
  }


  private void check() {
    if (myStopped.get()) {
      throw new StructureStoppedException(this);
    }
    myStarter.start();
  }

  public void addJob(String propertyKey, ScheduledJob job) {
    check();
    JobWrapper jw = new JobWrapper(propertyKey, job);
    // A repeated key replaces the earlier wrapper, which is then no longer checked on ticks.
    JobWrapper expunged = myWrappers.put(propertyKey, jw);
    if (expunged != null) {
      logger.warn(this + ": job " + job + " expunged job " + expunged.getJob() + " for key " + propertyKey);
    }
  }

  private long readLastRunTime(final String propertyKey) {
    try {
      return myBackendManager.execute(new StructureBackendOperation<Long>() {
        public Long operation(StructureBackend backend) throws DataAccessException {
          return Util.lv(backend.getProperty(propertyKey), 0L);
        }
      });
    } catch (DataAccessException e) {
      logger.warn("Error reading property " + propertyKey);
      // A read failure yields 0, which is passed to shouldRun as the last run time.
      return 0L;
    }
  }

  private void writeLastRunTime(final String propertyKey, final Long time) {
    try {
      myBackendManager.execute(new StructureBackendOperation<Void>() {
        public Void operation(StructureBackend backend) throws DataAccessException {
          backend.setProperty(propertyKey, String.valueOf(time));
          return null;
        }
      });
    } catch (DataAccessException e) {
      logger.warn("Error writing property " + propertyKey, e);
    }
  }

  void doScheduledJob() {
    List<JobWrapper> jws;
    synchronized (myWrappers) {
      // Copying under the lock lets maybeExecute run, and possibly block, without holding the
      // map's lock.
      jws = new ArrayList<JobWrapper>(myWrappers.values());
    }
    for (JobWrapper jw : jws) {
      if (myStopped.get())
        return;
      jw.maybeExecute();
    }
  }

  public void removeJob(String propertyKey) {
    if (myStopped.get())
      return;
    JobWrapper jw = myWrappers.remove(propertyKey);
    if (jw != null)
      jw.cancelIfRunning();
  }

  public boolean isJobScheduled(String propertyKey) {
    check();
    return myWrappers.containsKey(propertyKey);
  }

  public long getJobId(String propertyKey) {
    check();
    JobWrapper jw = myWrappers.get(propertyKey);
    return jw == null ? 0 : jw.getJobId();
  }

  public long getLastRunTime(String propertyKey) {
    check();
    JobWrapper jw = myWrappers.get(propertyKey);
    // For a registered key, this returns the in-memory time, which is set at submission and
    // written to the backend only when the job finishes. Otherwise it reads the backend directly.
    return jw == null ? readLastRunTime(propertyKey) : jw.getLastRunTime();
  }


  /**
   * myJobId encodes the wrapper's state. 0 means idle and eligible to run, a positive value is the
   * id of the submitted job, and -1 means cancelled. Because maybeExecute requires 0, a cancelled
   * wrapper never runs again.
   */
  private class JobWrapper extends SystemStructureJob {
    private final String myPropertyKey;
    private final ScheduledJob myJob;
    private long myJobId;
    private long myLastRunTime;
    private boolean myCheckFailureReported;

    public JobWrapper(String propertyKey, ScheduledJob job) {
      myPropertyKey = propertyKey;
      // The stored time is read at construction, so every addJob performs a backend read.
      myLastRunTime = readLastRunTime(myPropertyKey);
      myJob = job;
    }

    public ScheduledJob getJob() {
      return myJob;  
    }

    public synchronized long getJobId() {
      return myJobId;
    }

    public synchronized long getLastRunTime() {
      return myLastRunTime;
    }

    public synchronized void cancelIfRunning() {
      if (myJobId > 0) {
        try {
          myJobManager.cancel(myJobId);
        } catch (Exception e) {
          logger.warn("Error cancelling job " + myJobId, e);
        }
      }
      myJobId = -1;
    }

    public synchronized void maybeExecute() {
      // This skips the wrapper while its previous run is still in flight or after it was
      // cancelled.
      if (myJobId != 0)
        return;
      if (shouldRunSafe()) {
        reset();
        execute();
      }
    }

    private boolean shouldRunSafe() {
      assert Thread.holdsLock(this);
      try {
        return myJob.shouldRun(myLastRunTime);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        // Only the first failure is logged at warn level and later ones at debug. Any failure
        // counts as "do not run".
        if (!myCheckFailureReported) {
          logger.warn("Call to shouldRun() failed for job " + myJob, e);
          myCheckFailureReported = true;
        } else {
          logger.debug("Call to shouldRun() failed for job " + myJob, e);
        }
        return false;
      }
    }

    private void execute() {
      assert Thread.holdsLock(this);
      // The time is taken before submission and stored only if submission succeeds. A failed
      // submission leaves myJobId at 0, so the next tick tries again.
      long now = System.currentTimeMillis();
      long jobId;
      try {
        jobId = myJobManager.execute(this, "system");
      } catch (StructureJobException e) {
        logger.error("Failed to execute job " + myJob, e);
        return;
      }
      myJobId = jobId;
      myLastRunTime = now;
    }

    protected void doJob() throws Exception {
      try {
        myJob.run();
      } finally {
        jobFinished();
      }
    }

    private void jobFinished() {
      Long lastRunTime = null;
      synchronized (this) {
        // A cancelled wrapper (-1) keeps its state and writes nothing. The write happens outside
        // the lock so that the backend call does not block getters.
        if (myJobId > 0) {
          myJobId = 0;
          lastRunTime = myLastRunTime;
        }
      }
      if (lastRunTime != null)
        writeLastRunTime(myPropertyKey, lastRunTime);
    }
  }
}
