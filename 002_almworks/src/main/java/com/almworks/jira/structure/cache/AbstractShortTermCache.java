/*
 * Base for caches that clear themselves lazily once Env's expiration time, five minutes by
 * default, has passed since the last clear. Env can be replaced through the protected constructor
 * to control time and expiry.
 */
package com.almworks.jira.structure.cache;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The base class for some simple caches that should be flushed periodically and on request
 */
public abstract class AbstractShortTermCache implements CachingComponent {
  private final Env myEnv;
  private final AtomicLong myCacheNanostamp = new AtomicLong(0);

  public AbstractShortTermCache() {
    myEnv = new Env();
  }

  protected AbstractShortTermCache(Env env) {
    myEnv = env;
  }

  protected abstract void doClear();

  protected void maybeClear() {
    long value = myCacheNanostamp.get();
    long now = myEnv.getNanoTime();
    long diff = now - value;
    // A negative difference also counts as expired, for example a stamp from before a nanoTime
    // wrap. compareAndSet lets only one of several racing threads run doClear for a given expiry.
    boolean expired = diff < 0 || diff > myEnv.getCacheExpirationTimeNano();
    if (expired && myCacheNanostamp.compareAndSet(value, now))
      doClear();
  }

  public void clear() {
    doClear();
    myCacheNanostamp.set(myEnv.getNanoTime());
  }

  @Override
  public void clearCaches() {
    // Unlike clear, this leaves the timestamp unchanged, so the next expiry is still measured from
    // the last timed clear.
    doClear();
  }


  public static class Env {
    private static final long CACHE_EXPIRATION_NANO = TimeUnit.MINUTES.toNanos(5);

    public long getCacheExpirationTimeNano() {
      return CACHE_EXPIRATION_NANO;
    }

    public long getNanoTime() {
      return System.nanoTime();
    }
  }
}
