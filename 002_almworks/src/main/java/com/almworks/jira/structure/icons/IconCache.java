/*
 * Caches icon HTML strings under a key defined by the subclass, computing any missing entry
 * through calculateIconHtml. Expiry drops the whole map at once rather than entry by entry. That
 * happens on first use, whenever more than the TTL has passed since the last clear, and on every
 * clearCaches call. Both clearUserCaches overloads wipe every entry, not just the given user's.
 */
package com.almworks.jira.structure.icons;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.atlassian.jira.user.ApplicationUser;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.darkfeature.DarkFeatures.getInteger;

public abstract class IconCache<T> implements CachingComponent {
  private final ConcurrentMap<String, String> myCache = new ConcurrentHashMap<String, String>(200);

  /**
   * TTL in nanoseconds, read once when the cache is constructed from a dark-feature setting that
   * defaults to 300 seconds.
   */
  private final long myTTL =
      TimeUnit.SECONDS.toNanos(getInteger("structure.iconConstantCache.ttl", 300));

  /**
   * Volatile, so a clear made by one thread is seen by the others when they check for expiry.
   */
  private volatile long myLastCleared = 0; // 0 means "not yet cleared"

  /**
   * Returns html representing the icon in the given context.
   */
  @NotNull
  public final String getIconUrl(@Nullable T iconData, AttributeContext context) {
    long now = System.nanoTime();

    long lastCleared = myLastCleared;
    // With the default 300 s TTL, a call made 301 s after the last clear empties the map before
    // the lookup; a call at 299 s uses the cached entries.
    if (lastCleared == 0 || now - lastCleared > myTTL) {
      clear(now);
    }

    // Different inputs that map to the same key share one cached string, so getKey must tell apart
    // every pair of inputs that render differently.
    String key = getKey(iconData, context);
    String r = myCache.get(key);
    if (r == null) {
      r = calculateIconHtml(iconData, context);
      // if another thread has added a value in the meantime, that value stays cached and ours is just returned
      myCache.putIfAbsent(key, r);
    }
    return r;
  }

  @NotNull
  abstract String calculateIconHtml(@Nullable T iconData, AttributeContext context);

  @NotNull
  abstract String getKey(@Nullable T iconData, AttributeContext context);

  @Override
  public void clearCaches() {
    clear(System.nanoTime());
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    clearCaches();
  }

  public void clearUserCaches(@NotNull String userKey) {
    clearCaches();
  }

  private void clear(long now) {
    myCache.clear();
    myLastCleared = now;
  }
}
