/*
 * Runs StructureJob instances in three ways. enqueue puts them on a bounded queue that one daemon
 * queue thread drains. schedule keeps them in a time-ordered set, and the same thread moves each
 * one into the queue when it is due. execute submits them to named fixed-size thread pools. Each
 * submission gets a wrapper with a sequential id, kept in a shared map that getJob, getFuture and
 * cancel read, and a periodic system job purges finished entries. startComponent creates the queue
 * thread, so queued or scheduled jobs don't run before it. stopComponent disables the manager,
 * stops that thread and shuts the pools, and the thread replaces itself on expiry or is revived
 * after abnormal exit.
 */
package com.almworks.structure.commons.job;

import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.job.AbstractStructureJob;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.structure.commons.lifecycle.JiraThreadEnv;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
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

import static com.almworks.jira.structure.api.darkfeature.DarkFeatures.getInteger;
import static com.almworks.jira.structure.api.darkfeature.DarkFeatures.getLong;
import static com.almworks.jira.structure.api.job.StructureJob.State.PENDING;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

/**
 * How it works:
 * A single JobThread takes enqueued jobs from a queue and runs them, also moving due scheduled jobs to the queue.
 * Jobs passed to execute() run on thread pools identified by executor id.
 */
public class PooledStructureJobManager extends LifecycleAwareComponent implements StructureJobManager {

  private static final Logger logger = LoggerFactory.getLogger(PooledStructureJobManager.class);
  /**
   * Built with a one-day period in nanoseconds; the queue thread uses it for job failure warnings,
   * keyed by job id.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger, TimeUnit.DAYS.toNanos(1));

  /**
   * Default delay in milliseconds that a ReincarnatingThread sleeps before starting a new queue
   * thread; a dark-feature property can override it.
   */
  private static final Long REINCARNATION_TIMEOUT = 3000L;
  /**
   * Default poll wait in milliseconds. Due scheduled jobs are only checked when a poll times out
   * empty, so this also sets how often the schedule is examined.
   */
  private static final long QUEUE_POLL_TIMEOUT = 3000L;

  /**
   * The property is in minutes, with a default of 720 (12 hours), converted to nanoseconds to
   * compare with TimeEnv timestamps.
   */
  private static final long MAX_FINISHED_JOBS_LIFETIME_NANO =
    TimeUnit.MINUTES.toNanos(getInteger("structure.jobManager.cleanJobsTimeout",
        (int) (TimeUnit.HOURS.toMinutes(12))));
  /**
   * Retention for ShortLivedJob wrappers: 3 minutes by default, in nanoseconds.
   */
  private static final long MAX_FINISHED_SHORT_JOBS_LIFETIME_NANO =
    TimeUnit.MINUTES.toNanos(getInteger("structure.jobManager.shortJobsTimeout",
        (int) (TimeUnit.MINUTES.toMinutes(3))));
  /**
   * Milliseconds, because schedule() takes its initial delay and interval in milliseconds.
   */
  private static final long CLEAN_FINISHED_JOBS_PERIOD = TimeUnit.MINUTES.toMillis(5);
  private final JiraAuthenticationContext myAuthenticationContext;

  private final String myServiceName;
  private final String myManagerName;
  private final AtomicInteger myThreadSequence = new AtomicInteger(0);
  /**
   * Synchronizing on this map also guards myJobSequence, because createWrapper increments the
   * counter inside the same block.
   */
  protected final Map<Long, JobWrapper> myJobs = new HashMap<>(); // guarded by itself
  private long myJobSequence = 0;

  /**
   * Capacity comes from a property, with a default of 1000. offer is used, not put, so a full
   * queue fails the call instead of blocking the caller.
   */
  private final LinkedBlockingQueue<JobWrapper> myQueue;
  /**
   * Ordered by JobWrapper.compareTo. A wrapper's nextRunNano is only changed while it is outside
   * this set, which keeps the tree ordering valid.
   */
  private final TreeSet<JobWrapper> mySchedule = new TreeSet<>(); // guarded by itself

  private final Object myLock = new Object(); // locks myThread and myDisabled
  /**
   * Null before start, after stop, and briefly while a ReincarnatingThread replaces a stopped
   * thread.
   */
  private JobThread myThread;
  /**
   * Only ever set to true here. It is volatile so that ReincarnatingThread can read it without
   * taking myLock.
   */
  private volatile boolean myDisabled;

  // id => executor
  private final Map<String, ExecutorService> myExecutors;

  /**
   * Every started, finished and schedule timestamp comes from this, so the comparisons only rely
   * on differences between nanoTime values.
   */
  protected final TimeEnv myTimeEnv = new TimeEnv();

  public PooledStructureJobManager( Map<String,ThreadPoolConfiguration> threadPoolConfiguration, String serviceNamePrefix,
    JiraAuthenticationContext authenticationContext)
  {
    myQueue = new LinkedBlockingQueue<>(getInteger("structure.jobManager.queueCapacity", 1000)); // configurable
    myAuthenticationContext = authenticationContext;
    myExecutors = createExecutors(threadPoolConfiguration);
    // Appending the identity hash in hex keeps thread names of different manager instances apart.
    myServiceName = serviceNamePrefix + Integer.toHexString(System.identityHashCode(this));
    myManagerName = myServiceName + " Manager";
  }

  private Map<String, ExecutorService> createExecutors(Map<String, ThreadPoolConfiguration> configurationMap) {
    // LinkedHashMap keeps the configuration's iteration order.
    Map<String, ExecutorService> executors = new LinkedHashMap<>(); // published as immutable
    configurationMap.forEach((executorId, conf) -> {
      executors.put(executorId, createExecutorService(conf.getPoolSize(), conf.getThreadTypeName()));
    });
    return Collections.unmodifiableMap(executors);
  }

  private ExecutorService createExecutorService(int poolSize, String threadTypeName) {

    // Keep-alive defaults to 600 seconds.
    long timeoutSeconds = getLong("structure.jobManager.thread.timeout", MINUTES.toSeconds(10));
    // Core and max are equal, so a pool never grows past poolSize. The unbounded queue holds the
    // extra tasks, so submissions are not rejected for lack of capacity.
    ThreadPoolExecutor service =
      new QueueSizeLoggingThreadPoolExecutor(poolSize, poolSize, timeoutSeconds, SECONDS, // core pool, max pool, keep-alive
        new LinkedBlockingQueue<Runnable>(),                              // unbounded queue
        new PoolThreadFactory(threadTypeName), threadTypeName);
    // Lets even core threads die after the keep-alive, so an idle pool shrinks to zero threads.
    service.allowCoreThreadTimeOut(true);
    return service;
  }

  protected static int getMaxThreads(String property) {
    // Default is max(4, cores + 1): 9 on 8 cores and 4 on 2 cores. A property value of 0 or less
    // is raised to 1.
    return Math.max(1, getInteger(property, Math.max(4, Runtime.getRuntime().availableProcessors() + 1)));
  }

  protected void startComponent() {
    try {
      // Starts the queue thread unless the manager is already disabled. In that case the cleanup
      // task is not scheduled either.
      checkThread();
    } catch (StructureJobException e) {
      logger.error(this + " cannot start because it's already stopped");
      return;
    }
    scheduleFinishedJobsCleanup();
  }

  private void scheduleFinishedJobsCleanup() {
    // Finished jobs are cleaned up by a periodic task, not on a new job insertion (enqueue),
    // so that their status stays available for a while after they finish
    try {
      // Runs on the queue thread every 5 minutes, first after 5 minutes.
      schedule(CLEAN_FINISHED_JOBS_PERIOD, CLEAN_FINISHED_JOBS_PERIOD, new SystemStructureJob() {

        @Override
        protected void doJob() throws Exception {
          long now = myTimeEnv.getNanoTime();
          synchronized(myJobs) {
            // An ordinary job that finished 4 minutes ago stays, because its limit is 12 hours by
            // default. A ShortLivedJob with the same age is removed, because its limit is 3
            // minutes.
            myJobs.values()
              .removeIf(job -> job.job.getState() == State.FINISHED && (now - job.finished) > job.getFinishedTimeoutNano());
          }
        }
      });
      logger.warn("Scheduled finished jobs cleanup task");
    } catch (StructureJobException e) {
      logger.info("Cannot setup periodical task to clean up finished jobs", e);
    }
  }

  protected void stopComponent() {
    logger.warn(this + " is stopping");
    JobThread thread;
    // The flag is set under the lock first, so concurrent enqueue, schedule and checkThread calls
    // fail, and a ReincarnatingThread sees the stop before it restarts anything.
    synchronized (myLock) {
      thread = myThread;
      myDisabled = true;
      myThread = null;
    }
    if (thread != null) {
      // The interrupt wakes the thread from its blocking poll.
      thread.askToStop();
    }
    myQueue.clear();
    synchronized (myJobs) {
      myJobs.clear();
    }
    synchronized (mySchedule) {
      mySchedule.clear();
    }
    // shutdownNow interrupts pool tasks that are running and drops the ones still waiting.
    myExecutors.values().forEach(ExecutorService::shutdownNow);
  }

  public String toString() {
    return myManagerName;
  }

  public long enqueue(@NotNull final StructureJob job)  throws StructureJobException {
    jobCheck(job);
    checkEnabled();
    // The wrapper is registered in myJobs before the offer, so its id exists before the job can
    // run.
    final JobWrapper jw = createWrapper(job);
    boolean offered = myQueue.offer(jw);
    if (!offered) {
      throw new StructureJobException(this + ": cannot enqueue job " + job + ", job queue is full");
    }
    return jw.id;
  }

  /**
   * Executes asynchronously on the "user" executor.
   */
  public long execute(@NotNull StructureJob job) throws StructureJobException {
    return execute(job, "user");
  }

  /**
   * Executes asynchronously in the executor corresponding to <code>executorId</code>
   */
  public long execute(@NotNull StructureJob job, String executorId)
    throws StructureJobException
  {
    jobCheck(job);
    // Requires the lifecycle to be started, not merely the manager to be enabled as enqueue and
    // schedule require.
    checkStarted();
    final ExecutorService service = getExecutor(executorId);
    final JobWrapper jw = createWrapper(job);

    try {
      // future is assigned only after submit returns, so a very fast job may finish while
      // getFuture still sees null.
      jw.future = service.submit(separateRunner(jw)); // always submitting Runnables
    } catch (RejectedExecutionException e) {
      throw new StructureJobException(this + ": cannot execute job " + job, e);
    }
    return jw.id;
  }

  /**
   * Implementation note: wrapping Callable with StructureJob,
   * to simplify job submission, job scheduling, execution and cancellation.
   */
  @Override public long execute(@NotNull CallableE<?, ?> callable, @NotNull String executorId)
    throws StructureJobException
  {
    return execute0(callable, executorId);
  }

  private <T> long execute0(@NotNull CallableE<T, ?> callable, @NotNull String executorId)
    throws StructureJobException
  {
    checkStarted();
    final ExecutorService service = getExecutor(executorId);
    // The job captures the caller's auth context here, on the submitting thread. jobCheck is
    // skipped because the job has just been created and is PENDING.
    final CallableJob<T> job = new CallableJob<>(callable);
    final JobWrapper jw = createWrapper(job);

    try {
      // Submitted as a Callable, so the Future carries the callable's result, or its exception
      // wrapped by the executor.
      jw.future = service.submit(() -> {
        // StructureJob#job() runs the callable under the auth context captured at submission
        JiraThreadEnv env = new JiraThreadEnv();
        jw.started = myTimeEnv.getNanoTime();
        try {
          job.job();
          return job.getResult();
        } finally {
          jw.finished = myTimeEnv.getNanoTime();
          env.clear();
        }
      });
    } catch (RejectedExecutionException e) {
      throw new StructureJobException(this + ": cannot execute job " + callable, e);
    }
    return jw.id;
  }

  @Nullable
  @Override
  public <T> Future<T> getFuture(@Nullable Long jobId) {
    // A null id finds no entry in the HashMap and yields null. Enqueued and scheduled jobs never
    // get a future, so they also yield null.
    synchronized (myJobs) {
      JobWrapper wrapper = myJobs.get(jobId);
      // The future is returned only to the user who owns the job. Objects.equals makes two null
      // user keys match.
      if (wrapper != null && Objects.equals(JiraUsers.getKeyFor(wrapper.job.getUser()), StructureAuth.getUserKey())) {
        //noinspection unchecked
        return (Future<T>) wrapper.future;
      }
    }
    return null;
  }

  @NotNull
  private ExecutorService getExecutor(String executorId) throws StructureJobException {
    final ExecutorService executor = myExecutors.get(executorId);
    if (executor == null) {
      throw new StructureJobException(this + ": illegal executor id " + executorId);
    }
    return executor;
  }


  /**
   * Schedules the job for repetitive run. Job must implement reset() in order to
   * reset its internal state to enable further run.
   * @param initial initial delay
   * @param interval delay between finish of the run and start of the next one
   */
  public long schedule(long initial, long interval, @NotNull StructureJob job)
    throws StructureJobException
  {
    jobCheck(job);
    checkEnabled();
    final JobWrapper jw = createWrapper(job);
    // With initial = 300000 ms, nextRunNano = now + 300,000,000,000 ns.
    jw.setSchedule(myTimeEnv.getNanoTime(), initial, interval);
    addScheduledJob(jw);
    return jw.id;
  }

  public StructureJob getJob(Long jobId) {
    final StructureJob job;
    // Unlike getFuture, no ownership check is made here.
    synchronized(myJobs) {
      JobWrapper wrapper = myJobs.get(jobId);
      job = wrapper == null ? null : wrapper.job;
    }
    return job;
  }

  /**
   * Cancels the job. If the job is running on an executor, it is interrupted.
   */
  public void cancel(Long jobId) {
    final JobWrapper wrapper;
    synchronized (myJobs) {
      // Removing under the lock means only one of two concurrent cancellers gets past this point.
      wrapper = myJobs.remove(jobId);
      if (wrapper == null) return;
    }
    // Zeroing the interval stops rescheduling even when the job is running on the queue thread
    // right now, because checkAndScheduleNextRun will then return false.
    wrapper.clearSchedule();
    myQueue.remove(wrapper); // i know, it's linear
    synchronized (mySchedule) {
      mySchedule.remove(wrapper);
    }
    final Future<?> future = wrapper.future;
    if (future != null) {
      // This only interrupts pool-executed jobs. A job running on the queue thread has no future
      // and keeps running.
      future.cancel(true); // interrupt
    }
  }

  private void addScheduledJob(JobWrapper jw) {
    synchronized (mySchedule) {
      mySchedule.add(jw);
    }
  }

  private JobWrapper createWrapper(StructureJob job) {
    final JobWrapper jw;
    synchronized (myJobs) {
      // Ids start at 1 and only increase. A OneShotJob gets an id but is not registered, so
      // getJob, getFuture and cancel cannot find it.
      jw = new JobWrapper(++myJobSequence, job);
      if (!(job instanceof OneShotJob)) {
        myJobs.put(jw.id, jw);
      }
    }
    return jw;
  }

  private void jobCheck(StructureJob job) throws StructureJobException {
    if (job == null) {
      throw new NullPointerException();
    }
    // Only PENDING jobs are accepted, so a job object that has already been submitted or has run
    // is refused.
    if (job.getState() != PENDING) {
      throw new StructureJobException(this + ": cannot enqueue job " + job + ": state " + job.getState());
    }
  }

  private void checkStarted() throws StructureJobException {
    if (!isStarted()) {
      throw new StructureJobException(this + " is not started yet or already stopped");
    }
  }

  /**
   * Does nothing if a thread exists. The new thread is started outside the lock so that thread
   * startup and logging don't hold myLock.
   */
  private void checkThread() throws StructureJobException {
    JobThread thread;
    synchronized (myLock) {
      checkEnabledLocked();
      if (myThread != null) return;
      myThread = thread = new JobThread();
    }
    logger.warn(this + " starting " + thread);
    thread.start();
  }

  private void checkEnabled() throws StructureJobException {
    synchronized (myLock) {
      checkEnabledLocked();
    }
  }

  private void checkEnabledLocked() throws StructureJobException {
    assert Thread.holdsLock(myLock);
    if (myDisabled) throw new StructureJobException(this + " is stopped");
  }

  private void runJob(JobWrapper wrapper) throws Exception {
    // Jobs on the queue thread run as their own user. The user is cleared afterwards so it doesn't
    // leak into the next job.
    myAuthenticationContext.setLoggedInUser(wrapper.job.getUser());
    wrapper.started = myTimeEnv.getNanoTime();
    try {
      wrapper.job.job();
    } finally {
      // finished must be set before checkAndScheduleNextRun, which computes the next run from it.
      // The interval is therefore measured from the end of a run.
      wrapper.finished = myTimeEnv.getNanoTime();
      myAuthenticationContext.setLoggedInUser(null);
      // A job is rescheduled even when it threw, after reset() prepares it for another run.
      if (wrapper.checkAndScheduleNextRun()) {
        resetJob(wrapper);
        addScheduledJob(wrapper);
      }
    }
  }

  private Runnable separateRunner(final JobWrapper wrapper) {
    return new Runnable() {
      public void run() {
        // Each pool task gets its own thread environment, cleared in the outer finally whatever
        // the outcome.
        JiraThreadEnv env = new JiraThreadEnv();
        try {
          myAuthenticationContext.setLoggedInUser(wrapper.job.getUser());
          wrapper.started = myTimeEnv.getNanoTime();
          try {
            wrapper.job.job();
          } finally {
            wrapper.finished = myTimeEnv.getNanoTime();
            myAuthenticationContext.setLoggedInUser(null);
          }
        } catch (InterruptedException e) {
          logger.warn(this + ": job " + wrapper.job + " interrupted", e);
          return;
        } catch (Exception | LinkageError e) {
          logger.warn(this + ": job " + wrapper.job + " failed", e);
          return;
        } catch(Throwable e) {
          logger.error(this + ": job " + wrapper.job + " failed", e);
          throw e;
        } finally {
          env.clear();
        }
      }
    };
  }

  private void resetJob(JobWrapper wrapper) {
    // A failing reset() is only logged, and the job is still put back on the schedule.
    try {
      wrapper.job.reset();
    } catch (Exception ee) {
      logger.error(this + ": job " + wrapper.job + " erred in reset()", ee);
    }
  }

  protected static class ThreadPoolConfiguration {
    private final int myPoolSize;
    private final String myThreadTypeName;

    public ThreadPoolConfiguration(int poolSize, String threadTypeName) {
      myPoolSize = poolSize;
      myThreadTypeName = threadTypeName;
    }

    int getPoolSize() {
      return myPoolSize;
    }

    String getThreadTypeName() {
      return myThreadTypeName;
    }
  }

  /**
   * Equality and hash use only the id. started, finished and future are volatile because a worker
   * thread writes them while other threads read them.
   */
  private static class JobWrapper implements Comparable<JobWrapper> {
    private final long id;
    private final StructureJob job;
    private volatile long started;
    private volatile long finished;
    private volatile Future<?> future;

    private long interval;
    /**
     * Stays at Long.MIN_VALUE unless setSchedule is called.
     */
    private long nextRunNano = Long.MIN_VALUE;

    private JobWrapper(long id, StructureJob job) {
      this.id = id;
      this.job = job;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      JobWrapper that = (JobWrapper) o;

      return id == that.id;
    }

    public int hashCode() {
      return (int) (id ^ (id >>> 32));
    }

    public int compareTo(JobWrapper o) {
      if (o == this) return 0;
      // The difference is compared with zero instead of comparing the values directly, so ordering
      // stays correct if nanoTime wraps.
      if (nextRunNano - o.nextRunNano < 0) return -1;
      if (nextRunNano - o.nextRunNano > 0) return 1;
      // Ties are broken by id, so distinct wrappers never compare equal and the TreeSet keeps
      // both. With equal times, ids 3 and 5 order 3 first.
      return (id < o.id) ? -1 : 1;
    }

    public synchronized void setSchedule(long now, long initial, long interval) {
      nextRunNano = now + TimeUnit.MILLISECONDS.toNanos(initial);
      this.interval = interval;
    }

    public synchronized void clearSchedule() {
      interval = 0;
    }

    public synchronized boolean checkAndScheduleNextRun() {
      if (interval > 0) {
        // With finished = 1,000,000,000 ns and interval = 300000 ms, the next run is at
        // 301,000,000,000 ns.
        nextRunNano = finished + TimeUnit.MILLISECONDS.toNanos(interval);
        return true;
      } else {
        return false;
      }
    }

    public long getFinishedTimeoutNano() {
      return job instanceof ShortLivedJob ? MAX_FINISHED_SHORT_JOBS_LIFETIME_NANO : MAX_FINISHED_JOBS_LIFETIME_NANO;
    }
  }

  private class SchedulerThread extends Thread {
    protected final String myName;

    protected SchedulerThread(@Nullable Runnable runnable, String typeName) {
      super(runnable);
      // The counter is shared by every thread this manager names, giving names like "<service>
      // Queue-Thread#3".
      myName = myServiceName + " " + typeName + "-Thread#" + (myThreadSequence.incrementAndGet());
      // Daemon threads don't keep the JVM alive.
      setDaemon(true);
      setName(myName);
      // Uses the class loader that loaded this thread class.
      setContextClassLoader(getClass().getClassLoader());
    }

    public String toString() {
      return myName;
    }
  }

  private class JobThread extends SchedulerThread {
    private volatile boolean myAskedToStop;
    private volatile boolean myStopped;

    private JobThread() {
      super(null, "Queue");
    }

    public void askToStop() {
      myAskedToStop = true;
      // The flag is set before the interrupt, so the loop sees it when poll throws or returns.
      interrupt();
    }

    public void run() {
      logger.debug(this + " started");
      // Default lifetime is 600000 ms (10 minutes). A value of 0 or less disables expiry.
      long ttl = TimeUnit.MILLISECONDS.toNanos(getMaxJobThreadLifetime());
      long startTime = myTimeEnv.getNanoTime();
      boolean expired = false;
      try {
        Long queuePollTimeout = getQueuePollTimeout();
        while (true) {
          if (myAskedToStop || expired) break;
          JobWrapper wrapper = myQueue.poll(queuePollTimeout, TimeUnit.MILLISECONDS);
          // A job taken after a stop request is dropped and not run.
          if (myAskedToStop) break;
          if (wrapper != null) {
            @SuppressWarnings({"UnusedDeclaration", "EmptyTryBlock"})
            JiraThreadEnv env = new JiraThreadEnv(); // actually initializes the thread
            try {
              runJob(wrapper);
            } catch (Exception | LinkageError e) {
              // Interrupts and DataAccessException end the loop through the outer catch. Any other
              // failure is logged and the loop continues.
              if (e instanceof InterruptedException) throw e;
              if (e instanceof DataAccessException) throw e;
              if (e instanceof StructureStoppedException) {
                logger.debug(this + " job " + wrapper.job + " failed: structure is stopped");
              }
              considerateLogger.warn("job " + wrapper.id, this + ": job " + wrapper.job + " failed", e);
            } finally {
              env.clear();
            }
          } else {
            // One due scheduled job is moved per empty poll, so when the queue is idle a backlog
            // of due jobs drains at one per poll timeout.
            checkSchedule();
          }
          // Checked after each job, so a long job can run the thread past its TTL.
          expired = ttl > 0 && (myTimeEnv.getNanoTime() - startTime) > ttl;
        }
      } catch (Throwable e) {
        // ThreadDeath is rethrown, but the finally block below still runs.
        if (e instanceof ThreadDeath) throw (ThreadDeath) e;
        if (e instanceof InterruptedException) {
          logger.info(this + " terminating through interrupt signal");
        } else {
          logger.warn(this + " terminating ", e);
        }
      } finally {
        // There are three endings: a requested stop ends quietly, expiry starts a successor at
        // once, and anything else is revived after a delay.
        myStopped = true;
        if (myAskedToStop) {
          logger.warn(this + " disposed, finished");
        } else if (expired) {
          restartOnExpiration();
        } else {
          reincarnate();
        }
      }
    }

    private long getMaxJobThreadLifetime() {
      return getInteger("structure.jobManager.jobsThreadTTL", (int) TimeUnit.MINUTES.toMillis(10));
    }

    private Long getQueuePollTimeout() {
      return getLong("almworks.singleThreadJobManager.dev.queuePollTimeout", QUEUE_POLL_TIMEOUT);
    }

    private void reincarnate() {
      logger.warn(this + " stopped abnormally, reincarnating");
      // A separate thread handles revival, because this thread is exiting and must not wait.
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
          // The thread replaces itself only if it is still the current one. After stopComponent or
          // a reincarnation, myThread differs and nothing is started.
          if (myThread == this) {
            myThread = newThread = new JobThread();
          }
        }
        if (newThread != null) {
          logger.debug(this + " starting " + newThread);
          newThread.start();
        }
      } catch (Exception | LinkageError e) {
        logger.warn(this + " failed while restarting", e);
        // If starting the successor fails, this falls back to a delayed revival.
        reincarnate();
      }
    }

    private void checkSchedule() {
      long now = myTimeEnv.getNanoTime();
      JobWrapper job = null;
      synchronized (mySchedule) {
        // Only the earliest entry is taken, and only once its time is strictly past now.
        if (!mySchedule.isEmpty() && mySchedule.first().nextRunNano - now < 0) {
          Iterator<JobWrapper> ii = mySchedule.iterator();
          job = ii.next();
          // The entry is removed under the lock and offered to the queue outside it.
          ii.remove();
        }
      }
      if (job != null) {
        boolean offered = myQueue.offer(job);
        if (!offered) {
          // If the queue is full, the job goes back with its nextRunNano unchanged, so it stays
          // first and is retried at the next check.
          addScheduledJob(job);
        }
      }
    }

    public boolean isStopped() {
      return myStopped;
    }
  }

  private class ReincarnatingThread extends Thread {
    private ReincarnatingThread() {
      setDaemon(true);
      // Reads the counter without incrementing it, so the name reuses the number of the last
      // thread created.
      setName(myServiceName + " Reincarnator-Thread#" + myThreadSequence.get());
      setContextClassLoader(getClass().getClassLoader());
    }

    public String toString() {
      return getName();
    }

    public void run() {
      logger.warn(this + " started");
      // Disabled state is checked both before and after the sleep, so a stop during the wait
      // prevents the restart.
      if (myDisabled) {
        logger.warn(this + " exiting - service disposed");
        return;
      }
      try {
        final Long reincarnationTimeout = getReincarnationTimeout();
        logger.warn(this + " waiting " + reincarnationTimeout + "ms");
        Thread.sleep(reincarnationTimeout);
      } catch (InterruptedException e) {
      }
      if (!myDisabled) {
        synchronized (myLock) {
          // The reference is cleared only if that thread has stopped, so a live thread is never
          // replaced. checkThread then starts a new one only when the slot is empty.
          if (myThread != null && myThread.isStopped())
            myThread = null;
        }
        logger.warn(this + " reincarnating");
        try {
          checkThread();
        } catch (Exception e) {
          logger.warn(this + " could not reincarnate job thread", e);
        }
      } else {
        logger.warn(this + " exiting - service disposed");
      }
    }

    private Long getReincarnationTimeout() {
      return getLong("almworks.singleThreadJobManager.dev.reincarnationTimeout", REINCARNATION_TIMEOUT);
    }

  }

  private class PoolThreadFactory implements ThreadFactory {

    private final String myTypeName;

    public PoolThreadFactory(String typeName) {
      myTypeName = typeName;
    }
    @Override
    public Thread newThread(Runnable r) {
      // The returned thread gets the same daemon flag, naming and class loader as the queue
      // thread. super.run executes the pool's worker Runnable.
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

  /**
   * Wraps System.nanoTime; its values are only meaningful as differences.
   */
  public static class TimeEnv {
    protected long getNanoTime() {
      return System.nanoTime();
    }
  }

  private static class CallableJob<T> extends AbstractStructureJob implements ShortLivedJob {

    private final CallableE<T, ?> myCallable;
    private final AuthContext myAuthContext;
    private volatile T myResult;

    public CallableJob(CallableE<T, ?> callable) {
      myCallable = callable;
      // Captured on the submitting thread, so the callable later runs with the submitter's
      // identity on a pool thread.
      myAuthContext = StructureAuth.currentContext();
    }

    @Override
    protected void doJob() throws Exception {
      // The result is volatile because it is written on the pool thread and read through getResult
      // by the submitted task.
      myResult = myAuthContext.sudo(myCallable);
    }

    @Override
    public ApplicationUser getUser() {
      // Reports the captured context's user, which getFuture compares against the caller.
      return myAuthContext.getUser();
    }

    public T getResult() {
      return myResult;
    }
  }
}
