/*
 * Runs background jobs for a plugin component: queued and periodic jobs run one at a time on a
 * single dedicated daemon thread, and other jobs or callables run directly on one of four named
 * thread pools. Enqueue and schedule start the queue thread lazily through checkThread. The thread
 * polls the queue and runs each job it takes; when a poll times out, it moves at most one due job
 * from the time-ordered schedule into the queue. Every job gets a numeric id and a wrapper in a
 * shared registry, which a periodic system job prunes of finished entries. The queue thread
 * replaces itself after a set lifetime, and a helper thread revives it after an abnormal stop,
 * unless stop() has disabled the manager.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api2g.StructureStoppedException;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.ConsiderateLogger;
import com.almworks.jira.structure.util.JiraUsers;
import com.almworks.jira.structure.util.Util;
import com.atlassian.core.util.DateUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleThreadJobManager extends StructureLifecycleAwareComponent implements StructureJobManager {
  private static final Logger logger = LoggerFactory.getLogger(SingleThreadJobManager.class);
  /**
   * Used by the queue thread to log job failures, keyed by job id; built with a one-day period in
   * nanoseconds.
   */
  private static final ConsiderateLogger considerateLogger =
          new ConsiderateLogger(logger, TimeUnit.DAYS.toNanos(1));
  
  /**
   * Milliseconds ReincarnatingThread sleeps before it starts a new queue thread.
   */
  private static final Long REINCARNATION_TIMEOUT = 3000L;
  /**
   * Default milliseconds the queue thread waits on each poll; an idle poll is also the only point
   * where the schedule is checked.
   */
  private static final long QUEUE_POLL_TIMEOUT = 3000L;
  /**
   * Nanoseconds per millisecond, for turning millisecond intervals into System.nanoTime units.
   */
  static final long MILLINANOS = 1000000;

  private final String myServiceName;
  private final String myManagerName;

  private final JiraAuthenticationContext myAuthenticationContext;

  private final AtomicInteger myThreadSequence = new AtomicInteger(0);

  /**
   * Registry of every live wrapper by id, guarded by synchronizing on the map itself; entries
   * leave through cancel, stop or the cleanup job.
   */
  private final Map<Long, JobWrapper> myJobs = new HashMap<Long, JobWrapper>();
  /**
   * Last id handed out; incremented only under the myJobs lock, so ids start at 1 and never
   * repeat.
   */
  private long myJobSequence = 0;

  /**
   * Unbounded, so offer is not expected to fail; the queue thread is its only consumer.
   */
  private final LinkedBlockingQueue<JobWrapper> myQueue = new LinkedBlockingQueue<JobWrapper>();
  /**
   * Pending periodic runs, ordered by JobWrapper.compareTo and guarded by synchronizing on the
   * set.
   */
  private final TreeSet<JobWrapper> mySchedule = new TreeSet<JobWrapper>();
  /**
   * Guards the myThread slot and the myDisabled transition together.
   */
  private final Object myLock = new Object();
  /**
   * Null before the first enqueue or schedule, after stop, and after ReincarnatingThread clears a
   * stopped thread.
   */
  private JobThread myThread;
  /**
   * Set once by stop() and never cleared; volatile so ReincarnatingThread can read it without the
   * lock.
   */
  private volatile boolean myDisabled;

  private static final int MAX_USER_EXECUTOR_THREADS = 3;
  private static final int MAX_SYSTEM_EXECUTOR_THREADS = 1;
  /**
   * Property value is in minutes, default 720 (twelve hours), converted to milliseconds.
   */
  private static final long MAX_FINISHED_JOBS_LIFETIME = Integer.getInteger("structure.jobManager.cleanJobsTimeout", 12 * 60) * DateUtils.Duration.MINUTE.getMilliseconds();
  private static final long MAX_FINISHED_JOBS_LIFETIME_NANO = MAX_FINISHED_JOBS_LIFETIME * MILLINANOS;
  /**
   * Much shorter retention, applied only to CallableJob wrappers.
   */
  private static final long MAX_FINISHED_SHORT_JOBS_LIFETIME_NANO = TimeUnit.MINUTES.toNanos(1);
  /**
   * Cleanup runs five minutes after start and then every five minutes.
   */
  private static final long CLEAN_FINISHED_JOBS_PERIOD = TimeUnit.MINUTES.toMillis(5);

  private final ExecutorService myUserExecutor;
  private final ExecutorService mySystemExecutor;
  private final ExecutorService myGeneratorExecutor;
  private final ExecutorService myAttributeExecutor;

  /**
   * All timing goes through this object rather than calling System.nanoTime directly.
   */
  private final TimeEnv myTimeEnv;

  public SingleThreadJobManager(JiraAuthenticationContext authenticationContext, PluginEventManager pluginEventManager, PluginAccessor pluginAccessor)
  {
    super(pluginAccessor, pluginEventManager, "job-manager", true);
    myTimeEnv = new TimeEnv();
    // The identity hash makes thread and log names differ between manager instances.
    myServiceName = "Structure-Jobs-" + Integer.toHexString(System.identityHashCode(this));
    myManagerName = myServiceName + " Manager";
    myAuthenticationContext = authenticationContext;
    myUserExecutor = createExecutorService(MAX_USER_EXECUTOR_THREADS, "User");
    mySystemExecutor = createExecutorService(MAX_SYSTEM_EXECUTOR_THREADS, "System");
    myGeneratorExecutor = createExecutorService(getMaxThreads("structure.jobManager.generatorThreads"), "Generator");
    myAttributeExecutor = createExecutorService(getMaxThreads("structure.jobManager.attributeThreads"), "Attribute");
  }

  private ExecutorService createExecutorService(int poolSize, String threadTypeName) {
    // Idle seconds before a pool thread exits, default 600; allowCoreThreadTimeOut lets even core
    // threads go, so an idle pool holds no threads.
    long timeoutSeconds = Long.getLong("structure.jobManager.thread.timeout", 10L * 60L);
    // Core and maximum sizes are equal and the queue is unbounded, so a pool never exceeds
    // poolSize threads and extra tasks wait.
    ThreadPoolExecutor service = new QueueSizeLoggingThreadPoolExecutor(poolSize, poolSize, timeoutSeconds, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory(threadTypeName), threadTypeName);
    service.allowCoreThreadTimeOut(true);
    return service;
  }

  private static int getMaxThreads(String property) {
    // Default is the larger of 4 and processors plus one, so 8 cores give 9; a property value of 0
    // or below is raised to 1.
    return Math.max(1, Integer.getInteger(property, Math.max(4, Runtime.getRuntime().availableProcessors()+1)));
  }

  protected void startComponent() {
    // Goes through schedule, so it starts the queue thread.
    scheduleFinishedJobsCleanup();
  }

  private void scheduleFinishedJobsCleanup() {
    try {
      // Runs on the queue thread and drops FINISHED wrappers past retention: a callable finished
      // two minutes ago is removed, while an ordinary job stays twelve hours by default.
      schedule(CLEAN_FINISHED_JOBS_PERIOD, CLEAN_FINISHED_JOBS_PERIOD, new SystemStructureJob() {
        protected void doJob() throws Exception {
          long now = myTimeEnv.getNanoTime();
          synchronized (myJobs) {
            Iterator<JobWrapper> i = myJobs.values().iterator();
            while (i.hasNext()) {
              JobWrapper job = i.next();
              // The nanoTime difference is compared, not the raw values.
              if (job.job.getState() == StructureJob.State.FINISHED && now - job.finished > job.getFinishedTimeoutNano())
                i.remove();
            }
          }
        }
      });
      logger.warn("Scheduled finished jobs cleanup task");
    } catch (StructureJobException e) {
      // schedule throws here when the manager is already disabled.
      logger.info("Cannot setup periodical task to clean up finished jobs", e);
    }
  }

  protected void stopComponent() {
    stop();
  }

  public String toString() {
    return myManagerName;
  }

  /**
   * Disables under the lock first, so restartOnExpiration and ReincarnatingThread back off; then
   * interrupts the queue thread, clears the queue, registry and schedule, and interrupts pool
   * workers with shutdownNow.
   */
  public void stop() {
    logger.warn(this + " is stopping");
    JobThread thread;
    synchronized (myLock) {
      thread = myThread;
      myDisabled = true;
      myThread = null;
    }
    // askToStop sets a flag and interrupts, so a blocked poll returns promptly.
    if (thread != null)
      thread.askToStop();
    myQueue.clear();
    synchronized (myJobs) {
      myJobs.clear();
    }
    synchronized (mySchedule) {
      mySchedule.clear();
    }
    myUserExecutor.shutdownNow();
    mySystemExecutor.shutdownNow();
    myGeneratorExecutor.shutdownNow();
    myAttributeExecutor.shutdownNow();
  }

  /**
   * The id is returned as soon as the wrapper is queued, before the job runs; getFuture yields
   * null for it, since queued wrappers never get a future.
   */
  public long enqueue(@NotNull StructureJob job) throws StructureJobException {
    jobCheck(job);
    checkThread();
    JobWrapper jw = createWrapper(job);
    boolean offered = myQueue.offer(jw);
    if (!offered) {
      logger.error(this + ": problem offering job " + job);
      // On an unbounded queue, reaching here means an impossible state.
      throw new AssertionError();
    }
    return jw.id;
  }

  @Override
  public long execute(@NotNull StructureJob job) throws StructureJobException {
    return execute(job, "user");
  }

  @Override
  public long execute(@NotNull StructureJob job, String executorId) throws StructureJobException {
    // Unlike enqueue, this does not start the queue thread; an unknown executor id throws before
    // any wrapper is registered.
    jobCheck(job);
    synchronized (myLock) {
      checkEnabled();
    }
    ExecutorService service = getExecutor(executorId);
    JobWrapper jw = createWrapper(job);
    try {
      // The future is stored so getFuture and cancel can reach the running task.
      jw.future = service.submit(separateRunner(jw));
    } catch (RejectedExecutionException e) {
      throw new StructureJobException(this + ": cannot execute job " + job, e);
    }
    return jw.id;
  }

  @Override
  public long execute(@NotNull CallableE<?,?> callable, @NotNull String executorId) throws StructureJobException {
    return execute0(callable, executorId);
  }

  /**
   * The CallableJob captures the caller's auth context on this submitting thread; the future's
   * value is the callable's result and its exceptions reach the future, since this task catches
   * nothing.
   */
  private <T> long execute0(@NotNull final CallableE<T,?> callable, @NotNull String executorId) throws StructureJobException {
    synchronized (myLock) {
      checkEnabled();
    }
    ExecutorService service = getExecutor(executorId);
    final CallableJob<T> job = new CallableJob<>(callable);
    final JobWrapper jw = createWrapper(job);
    try {
      jw.future = service.submit(new Callable<T>() {
        @Override
        public T call() throws Exception {
          // Created per task and cleared in finally, whether the callable succeeds or throws.
          JiraThreadEnv env = new JiraThreadEnv();
          jw.started = myTimeEnv.getNanoTime();
          try {
            job.job();
            return job.getResult();
          } finally {
            jw.finished = myTimeEnv.getNanoTime();
            env.clear();
          }
        }
      });
    } catch (RejectedExecutionException e) {
      throw new StructureJobException(this + ": cannot execute job " + callable, e);
    }
    return jw.id;
  }

  @Override
  @Nullable
  public <T> Future<T> getFuture(@Nullable Long jobId) {
    // Returns the future only when the job's user key equals the current user's key; an unknown or
    // null id, another user's job, or a job without a future gives null.
    synchronized (myJobs) {
      JobWrapper wrapper = myJobs.get(jobId);
      if (wrapper != null && Util.equals(JiraUsers.getKeyFor(wrapper.job.getUser()), StructureAuth.getUserKey())) {
        return (Future<T>) wrapper.future;
      } else {
        return null;
      }
    }
  }

  @NotNull
  private ExecutorService getExecutor(String executorId) throws StructureJobException {
    // Ids are matched exactly; any other string, including null, throws.
    if ("user".equals(executorId))
      return myUserExecutor;
    if ("system".equals(executorId))
      return mySystemExecutor;
    if ("generator".equals(executorId))
      return myGeneratorExecutor;
    if ("attribute".equals(executorId))
      return myAttributeExecutor;
    throw new StructureJobException(this + ": illegal executor id " + executorId);
  }

  @Override
  public long schedule(long initial, long interval, @NotNull StructureJob job) throws StructureJobException {
    jobCheck(job);
    checkThread();
    JobWrapper jw = createWrapper(job);
    jw.setSchedule(initial, interval);
    addScheduledJob(jw);
    return jw.id;
  }

  public StructureJob getJob(Long jobId) {
    try {
      // Starts the queue thread as a side effect; returns null when disabled or for an unknown id,
      // and has no user check, unlike getFuture.
      checkThread();
      synchronized (myJobs) {
        JobWrapper wrapper = myJobs.get(jobId);
        return wrapper == null ? null : wrapper.job;
      }
    } catch (StructureJobException e) {
      // ignore
    }
    return null;
  }

  @Override
  public void cancel(Long jobId) {
    JobWrapper wrapper;
    // Removing from the registry first lets only one concurrent caller proceed with a given id.
    synchronized (myJobs) {
      wrapper = myJobs.remove(jobId);
      if (wrapper == null)
        return;
    }
    myQueue.remove(wrapper);
    // Removed before setSchedule changes nextRunNano, since the TreeSet locates entries by
    // compareTo.
    synchronized (mySchedule) {
      mySchedule.remove(wrapper);
    }
    // Zeroes the interval so runJob, which reads it after the run, does not reschedule a job
    // running on the queue thread.
    wrapper.setSchedule(0, 0);
    Future<?> future = wrapper.future;
    // Only pool jobs have a future; a job running on the queue thread is not interrupted.
    if (future != null)
      future.cancel(true);
  }

  private void addScheduledJob(JobWrapper jw) {
    synchronized (mySchedule) {
      mySchedule.add(jw);
    }
  }

  private JobWrapper createWrapper(StructureJob job) {
    JobWrapper jw;
    // Id assignment and registration happen under one lock, so a returned id is always findable
    // until removed.
    synchronized (myJobs) {
      jw = new JobWrapper(++myJobSequence, job, myTimeEnv);
      myJobs.put(jw.id, jw);
    }
    return jw;
  }

  private void jobCheck(StructureJob job) throws StructureJobException {
    if (job == null)
      throw new NullPointerException();
    // Only PENDING jobs are accepted.
    if (job.getState() != StructureJob.State.PENDING)
      throw new StructureJobException(this + ": cannot enqueue job " + job + ": state " + job.getState());
  }

  /**
   * Creates the thread under the lock but starts it outside; throws when disabled.
   */
  private void checkThread() throws StructureJobException {
    JobThread thread;
    synchronized (myLock) {
      checkEnabled();
      if (myThread != null)
        return;
      myThread = thread = new JobThread();
    }
    logger.warn(this + " starting " + thread);
    thread.start();
  }

  private void checkEnabled() throws StructureJobException {
    // Callers must hold myLock.
    assert Thread.holdsLock(myLock);
    if (myDisabled)
      throw new StructureJobException(this + " is disabled");
  }

  /**
   * Equality and hash use only the id; ordering uses nextRunNano, which must not change while the
   * wrapper sits in mySchedule or the TreeSet can no longer find it.
   */
  private static class JobWrapper implements Comparable<JobWrapper> {
    private final long id;
    private final StructureJob job;
    private final TimeEnv myTimeEnv;
    /**
     * started and finished are written by the running thread and read by the cleanup job, hence
     * volatile.
     */
    private volatile long started;
    private volatile long finished;
    private volatile Future<?> future;
    private long interval;
    /**
     * Stays at this value until setSchedule is called.
     */
    private long nextRunNano = Long.MIN_VALUE;

    private JobWrapper(long id, StructureJob job, TimeEnv myTimeEnv) {
      this.id = id;
      this.job = job;
      this.myTimeEnv = myTimeEnv;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JobWrapper that = (JobWrapper) o;

      if (id != that.id) return false;

      return true;
    }

    public int hashCode() {
      return (int) (id ^ (id >>> 32));
    }

    public int compareTo(JobWrapper o) {
      if (o == this)
        return 0;
      // Compared by subtraction so nanoTime values are ordered even across wraparound.
      if (nextRunNano - o.nextRunNano < 0)
        return -1;
      else if (nextRunNano - o.nextRunNano > 0)
        return 1;
      // Equal run times are ordered by id, lower first, so distinct wrappers never compare equal.
      return id < o.id ? -1 : +1;
    }

    public synchronized long getInterval() {
      return interval;
    }

    public synchronized void setSchedule(long initial, long interval) {
      // initial is milliseconds: 300000 gives now plus 300000000000 nanoseconds.
      nextRunNano = myTimeEnv.getNanoTime() + initial * MILLINANOS;
      this.interval = interval;
    }

    public synchronized void setNextRun(long interval) {
      // Measured from the end of the run, so a five-minute job taking ten seconds starts about
      // every five minutes ten seconds, plus polling delay.
      nextRunNano = myTimeEnv.getNanoTime() + interval * MILLINANOS;
    }

    public long getFinishedTimeoutNano() {
      return job instanceof CallableJob ? MAX_FINISHED_SHORT_JOBS_LIFETIME_NANO : MAX_FINISHED_JOBS_LIFETIME_NANO;
    }
  }

  /**
   * Sets the job's user as the logged-in user for the run and clears it afterwards.
   */
  private void runJob(JobWrapper wrapper) throws Exception {
    myAuthenticationContext.setLoggedInUser(JiraUsers.from(wrapper.job.getUser()));
    wrapper.started = myTimeEnv.getNanoTime();
    try {
      wrapper.job.job();
    } finally {
      wrapper.finished = myTimeEnv.getNanoTime();
      myAuthenticationContext.setLoggedInUser((ApplicationUser) null);
      // The interval is read after the run, so a job cancelled while it ran is not put back.
      long interval = wrapper.getInterval();
      if (interval > 0) {
        // A failing reset is only logged; the job is still rescheduled.
        resetJob(wrapper);
        wrapper.setNextRun(interval);
        addScheduledJob(wrapper);
      }
    }
  }

  /**
   * Catches everything except ThreadDeath, so failures are only logged, the pool worker survives,
   * and the future completes with a null value.
   */
  private Runnable separateRunner(final JobWrapper wrapper) {
    return new Runnable() {
      @Override
      public void run() {
        JiraThreadEnv env = new JiraThreadEnv();
        try {
          myAuthenticationContext.setLoggedInUser(JiraUsers.from(wrapper.job.getUser()));
          wrapper.started = myTimeEnv.getNanoTime();
          try {
            wrapper.job.job();
          } finally {
            wrapper.finished = myTimeEnv.getNanoTime();
            myAuthenticationContext.setLoggedInUser((ApplicationUser) null);
          }
        } catch (ThreadDeath e) {
          throw e;
        } catch (InterruptedException e) {
          logger.warn(this + ": job " + wrapper.job + " interrupted", e);
        } catch (Throwable e) {
          logger.warn(this + ": job " + wrapper.job + " failed", e);
        } finally {
          env.clear();
        }
      }
    };
  }

  private void resetJob(JobWrapper wrapper) {
    try {
      wrapper.job.reset();
    } catch (Exception ee) {
      logger.error(this + ": job " + wrapper.job + " erred in reset()", ee);
    }
  }

  /**
   * Daemon thread named from the service name, type and a shared counter; its context class loader
   * is the one that loaded these classes.
   */
  private class SchedulerThread extends Thread {
    protected final String myName;

    protected SchedulerThread(@Nullable Runnable runnable, String typeName) {
      super(runnable);
      myName = myServiceName + " " +  typeName + "-Thread#" + myThreadSequence.incrementAndGet();
      setDaemon(true);
      setName(myName);
      setContextClassLoader(getClass().getClassLoader());
    }

    public String toString() {
      return myName;
    }
  }

  private class JobThread extends SchedulerThread {
    /**
     * askToStop sets myAskedToStop; myStopped is set in run's finally and read by
     * ReincarnatingThread.
     */
    private volatile boolean myAskedToStop;
    private volatile boolean myStopped;

    private JobThread() {
      super(null, "Queue");
    }

    public void askToStop() {
      myAskedToStop = true;
      interrupt();
    }

    @Override
    public void run() {
      logger.debug(this + " started");
      long ttl = getMaxJobThreadLifetime();
      // Converts milliseconds to nanoseconds; a value of 0 or less turns expiry off.
      ttl *= 1000000;
      long startTime = myTimeEnv.getNanoTime();
      boolean expired = false;
      try {
        long queuePollTimeout = getQueuePollTimeout();
        while (!myAskedToStop && !expired) {
          // poll returns null only after the timeout, so while the queue stays busy the schedule
          // is never checked.
          JobWrapper wrapper = myQueue.poll(queuePollTimeout, TimeUnit.MILLISECONDS);
          // Catches a stop request that came during the poll or the previous job.
          if (myAskedToStop) {
            return;
          }
          if (wrapper != null) {
            JiraThreadEnv env = new JiraThreadEnv();
            try {
              runJob(wrapper);
            } catch (Throwable e) {
              // ThreadDeath, InterruptedException and DataAccessException leave the loop and end
              // the thread; StructureStoppedException is logged at debug and, like any other
              // failure, also goes to considerateLogger.
              if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
              } else if (e instanceof InterruptedException) {
                throw (InterruptedException) e;
              } else if (e instanceof DataAccessException) {
                throw (DataAccessException) e;
              } else if (e instanceof StructureStoppedException) {
                logger.debug(this + " job " + wrapper.job + " failed: structure is stopped");
              }
              considerateLogger.warn("job " + wrapper.id, this + ": job " + wrapper.job + " failed", e);
            } finally {
              env.clear();
            }
          } else {
            checkSchedule();
          }
          // Checked after each iteration, so a long job is never cut short.
          expired = ttl > 0 && myTimeEnv.getNanoTime() - startTime > ttl;
        }
      } catch (Throwable e) {
        if (e instanceof ThreadDeath) {
          throw (ThreadDeath) e;
        } else if (e instanceof InterruptedException) {
          logger.info(this + " terminating through interrupt signal");
        } else {
          logger.warn(this + " terminating ", e);
        }
      } finally {
        // Set before a successor is chosen, so ReincarnatingThread can tell that this thread is
        // done.
        myStopped = true;
        // Asked to stop: no successor; expired: a new thread at once; stopped by an exception: a
        // delayed revival.
        if (myAskedToStop)
          logger.warn(this + " disposed, finished");
        else if (expired)
          restartOnExpiration();
        else
          reincarnate();
      }
    }

    private long getMaxJobThreadLifetime() {
      // Milliseconds, default 600000.
      return Integer.getInteger("structure.jobManager.jobsThreadTTL", 10 * 60 * 1000); // 10 minutes
    }

    private Long getQueuePollTimeout() {
      return Long.getLong("almworks.singleThreadJobManager.dev.queuePollTimeout", QUEUE_POLL_TIMEOUT);
    }

    private void reincarnate() {
      logger.warn(this + " stopped abnormally, reincarnating");
      new ReincarnatingThread().start();
    }

    private void restartOnExpiration() {
      logger.debug(this + " expires, restarting");
      try {
        JobThread newThread = null;
        synchronized (myLock) {
           if (myDisabled) {
             logger.warn(this + " is not being restarted, service stopping");
             return;
           }
           // Replaces itself only if still current, so a thread cleared or superseded elsewhere
           // starts nothing.
           if (myThread == this)
             myThread = newThread = new JobThread();
        }
        if (newThread != null) {
          logger.debug(this + " starting " + newThread);
          newThread.start();
        }
      } catch (Exception | LinkageError e) {
        logger.warn(this + " failed while restarting", e);
        // A failed restart falls back to the delayed revival.
        reincarnate();
      }
    }

    /**
     * Moves at most one due job per idle poll: when three jobs fall due together, the second and
     * third are each moved only after a later poll times out, so roughly one every three seconds.
     */
    private void checkSchedule() {
      long now = myTimeEnv.getNanoTime();
      JobWrapper job = null;
      synchronized (mySchedule) {
        // A job is due once its nextRunNano is before now.
        if (!mySchedule.isEmpty() && mySchedule.first().nextRunNano - now < 0) {
          Iterator<JobWrapper> ii = mySchedule.iterator();
          job = ii.next();
          ii.remove();
        }
      }
      if (job != null) {
        boolean offered = myQueue.offer(job);
        if (!offered) {
          logger.error(this + ": problem offering job " + job);
        }
      }
    }

    public boolean isStopped() {
      return myStopped;
    }
  }

  /**
   * Named from the current counter value without incrementing it.
   */
  private class ReincarnatingThread extends Thread {
    private ReincarnatingThread() {
      setDaemon(true);
      setName(myServiceName + " Reincarnator-Thread#" + myThreadSequence.get());
      setContextClassLoader(getClass().getClassLoader());
    }

    public String toString() {
      return getName();
    }

    public void run() {
      logger.warn(this + " started");
      // Disabled is checked both before and after the sleep, as stop() may run during the wait.
      if (myDisabled) {
        logger.warn(this + " exiting - service disposed");
        return;
      }
      try {
        Long timeout = REINCARNATION_TIMEOUT;
        logger.warn(this + " waiting " + timeout + "ms");
        // An interrupt only shortens the wait; revival still proceeds.
        Thread.sleep(timeout);
      } catch (InterruptedException e) {
        // ok
      }
      if (myDisabled) {
        logger.warn(this + " exiting - service disposed");
        return;
      }
      synchronized (myLock) {
        // Clears only a stopped thread, so a live one started meanwhile by checkThread is kept.
        if (myThread != null && myThread.isStopped())
          myThread = null;
      }
      logger.warn(this + " reincarnating");
      try {
        // Starts a thread only if the slot is empty; fails when disabled.
        checkThread();
      } catch (Exception e) {
        logger.warn(this + " could not reincarnate job thread", e);
      }
    }
  }

  /**
   * Runs the callable through the auth context captured at construction, and reports that
   * context's user, which getFuture compares with the caller.
   */
  private static class CallableJob<T> extends AbstractStructureJob {
    private final CallableE<T,?> myCallable;
    private final AuthContext myAuthContext;
    private volatile T myResult;

    public CallableJob(CallableE<T,?> callable) {
      myCallable = callable;
      myAuthContext = StructureAuth.currentContext();
    }

    protected void doJob() throws Exception {
      myResult = myAuthContext.sudo(myCallable);
    }

    @Override
    public User getUser() {
      return JiraUsers.toDirectoryUser(myAuthContext.getUser());
    }

    public T getResult() {
      return myResult;
    }
  }

  /**
   * Single clock used for every started, finished and schedule time.
   */
  static class TimeEnv {

    long getNanoTime() {
      return System.nanoTime();
    }
  }

  /**
   * Pool workers are SchedulerThreads named with the pool's type, and log when they start and
   * finish.
   */
  private class PoolThreadFactory implements ThreadFactory {
    private final String myTypeName;

    public PoolThreadFactory(String typeName) {
      myTypeName = typeName;
    }

    @Override
    public Thread newThread(Runnable r) {
      return new SchedulerThread(r, myTypeName) {
        @Override
        public void run() {
          logger.info(this + " started");
          try {
            super.run();
          } finally {
            logger.info(this + " finished");
          }
        }
      };
    }
  }
}
