/*
 * Reports whether the Jira issue index is consistent and caches each answer in an immutable
 * ConsistencyState, which expires after a time that depends on the result. isConsistent returns
 * the cached value while it is fresh. Otherwise it lets one thread at a time recompute it under
 * myLock, and once a state exists, threads that miss the lock get the stale answer instead of
 * waiting. clearCaches marks the current state as expired, so the next call recomputes it. All
 * timing comes from the pluggable Env, whose production version uses System.nanoTime and fixed
 * durations.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for Lucene search index consistency checks and caching the result
 */
public class IndexConsistencyChecker implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(IndexConsistencyChecker.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final IssueIndexManager myIndexManager;
  /**
   * When this dark feature is set, isConsistent always reports true and clearCaches does nothing.
   */
  private final boolean myDisabled = DarkFeatures.getBoolean("structure.indexConsistencyChecker.disabled");
  private final Lock myLock = new ReentrantLock();
  /**
   * Replaced as a whole and never mutated, so a reader that copies it into a local sees one
   * coherent snapshot. It is null until the first check completes or fails.
   */
  private volatile ConsistencyState myState;
  /**
   * Indicates a rare case when the first consistency check hangs.
   */
  private volatile boolean myCheckingThreadIsHanging = false;
  /**
   * Set to ProductionEnv in the constructor and replaceable through setEnv, which lets callers
   * control the clock and all durations.
   */
  private Env myEnv;

  public IndexConsistencyChecker(IssueIndexManager indexManager) {
    myEnv = new Env.ProductionEnv();
    myIndexManager = indexManager;
  }

  public void setEnv(Env env) {
    myEnv = env;
  }

  public boolean isConsistent() {
    if (myDisabled) return true;
    // An unavailable index is reported as inconsistent without reading or changing the cache.
    if (!myIndexManager.isIndexAvailable()) return false;
    long now = myEnv.now();
    ConsistencyState state = myState;
    if (state != null && !state.isExpired(now)) return state.myConsistency;
    // Once a first check has been judged hanging, later callers get false at once instead of
    // waiting again. The flag stops mattering as soon as some state is stored, because it is only
    // consulted while state is null.
    if (state == null && myCheckingThreadIsHanging) return false;
    // With a cached state the lock is only tried, not waited for. The first check waits up to
    // lockTimeoutMillis because there is no earlier answer to fall back on.
    if (tryLock(state)) {
      try {
        return checkConsistency(state, now);
      } catch (Exception e) {
        considerateLogger.warn("consistency-check", "Cannot perform consistency check", e);
        // On failure the previous answer is kept, or false if there was none. It is cached as an
        // error state that expires after errorRecoveryTime (30 s in production), so the failing
        // check is not retried on every call.
        boolean lastConsistency = state != null && state.myConsistency;
        myState = ConsistencyState.error(lastConsistency, now, myEnv);
        return lastConsistency;
      } finally {
        myLock.unlock();
      }
    } else {
      if (state == null) {
        // An interrupted thread, including one whose timed wait was interrupted, is not taken as
        // evidence of a hang, so the flag stays unset.
        if (Thread.currentThread().isInterrupted()) return false;
        // hanging occurs only on the first check
        // can't recover from it, never trying again
        myCheckingThreadIsHanging = true;
        return false;
      }
      // Another thread holds the lock, so the expired answer is returned rather than blocking.
      return state.myConsistency;
    }
  }

  private boolean tryLock(ConsistencyState state) {
    return state != null ? myLock.tryLock() : tryLockWithTimeout();
  }

  private boolean tryLockWithTimeout() {
    try {
      return myLock.tryLock(myEnv.lockTimeoutMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Runs under myLock. If myState has changed since the caller read it, another thread already
   * recomputed it and that result is reused. Example: threads A and B both read expired state S; A
   * locks, stores S1 and unlocks; B then gets the lock, sees that current S1 differs from S, and
   * returns S1 without a second index check.
   */
  private boolean checkConsistency(ConsistencyState state, long now) {
    ConsistencyState current = myState;
    if (current == state || current == null) {
      boolean isConsistent = myIndexManager.isIndexConsistent();
      myState = current = ConsistencyState.determined(isConsistent, now, myEnv);
    }
    return current.myConsistency;
  }

  public void clearCaches() {
    if (myDisabled) return;
    // Waits the same timeout as a first check, so invalidation is not skipped just because a short
    // check is running. The replacement state keeps the last answer, which isConsistent still
    // returns to threads that lose the lock race during recomputation.
    if (tryLockWithTimeout()) {
      try {
        ConsistencyState state = myState;
        if (state != null) myState = ConsistencyState.expired(state.myConsistency, myEnv);
      } finally {
        myLock.unlock();
      }
    } else {
      logger.warn("Cannot invalidate consistency state. Checking thread is probably hanging on consistency calculation.");
    }
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // no user-specific caches here
  }

  /**
   * Example of isExpired: a false result determined at now = 0, with the production negative
   * expiration of 5,000,000,000 ns, is still used at 4e9 and recomputed at 6e9, since 6e9 - 0 >
   * 5e9. States built by expired() set myEnforceExpiration, so they count as expired at any time.
   */
  private static class ConsistencyState {
    final boolean myConsistency;
    final long myTimestamp;
    final long myExpiration;
    final boolean myEnforceExpiration;

    private ConsistencyState(boolean consistency, long timestamp, long expiration, boolean enforceExpiration) {
      myConsistency = consistency;
      myTimestamp = timestamp;
      myExpiration = expiration;
      myEnforceExpiration = enforceExpiration;
    }

    static ConsistencyState determined(boolean consistency, long timestamp, Env env) {
      // Consistent results are trusted longer (10 minutes in production) than inconsistent ones (5
      // seconds), so a recovered index is noticed quickly.
      long expiration = consistency ? env.positiveExpirationTime() : env.negativeExpirationTime();
      return new ConsistencyState(consistency, timestamp, expiration, false);
    }

    static ConsistencyState error(boolean lastConsistency, long timestamp, Env env) {
      return new ConsistencyState(lastConsistency, timestamp, env.errorRecoveryTime(), false);
    }

    static ConsistencyState expired(boolean lastConsistency, Env env) {
      return new ConsistencyState(lastConsistency, env.now(), 0, true);
    }

    boolean isExpired(long now) {
      return myEnforceExpiration || now - myTimestamp > myExpiration;
    }
  }

  /**
   * now and the three expiration durations must share one unit, because isExpired compares them
   * directly; only lockTimeoutMillis is in milliseconds.
   */
  public interface Env {
    long now();

    long positiveExpirationTime();

    long negativeExpirationTime();

    long errorRecoveryTime();

    long lockTimeoutMillis();

    class ProductionEnv implements Env {
      @Override
      public long now() {
        return System.nanoTime();
      }

      @Override
      public long positiveExpirationTime() {
        return TimeUnit.MINUTES.toNanos(10);
      }

      @Override
      public long negativeExpirationTime() {
        return TimeUnit.SECONDS.toNanos(5);
      }

      @Override
      public long errorRecoveryTime() {
        return TimeUnit.SECONDS.toNanos(30);
      }

      @Override
      public long lockTimeoutMillis() {
        return TimeUnit.SECONDS.toMillis(5);
      }
    }
  }


}
