package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.util.ThrottledRunnable;
import com.almworks.jira.structure.util.ThrottledRunnableImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clears the caches of the plugin's caching components (the enabled modules that are {@link CachingComponent}s).
 * Clearing is off until the plugin has started and is turned off again when it stops.
 */
public class CacheUtil {
  private static final Logger logger = LoggerFactory.getLogger(CacheUtil.class);

  /**
   * Minimum milliseconds between throttled clears. The system property
   * structure.clear.cache.min.interval overrides it, and a missing or unparsable property gives
   * 1000.
   */
  private static final Long CLEAR_CACHE_INTERVAL = Long.getLong("structure.clear.cache.min.interval", 1000L);

  /**
   * The components are looked up each time the task runs, not when it is created, so modules
   * enabled later are included.
   */
  private static final ThrottledRunnable throttledClearCache = ThrottledRunnableImpl.throttle(CLEAR_CACHE_INTERVAL,
    "clear-caches", false, () -> clearCaches(getCachingComponents()));

  public static void enableClearingCaches(boolean enable) {
    throttledClearCache.setEnabled(enable);
  }

  /**
   * Runs at once, bypassing the throttle, but still clears nothing while clearing is disabled,
   * because the component list is empty then.
   */
  public static void clearAllStructureCaches() {
    clearCaches(getCachingComponents());
  }

  /**
   * Clears at most once in the interval; asks that come while a clear is pending join it.
   */
  public static void clearAllStructureCachesThrottled() {
    throttledClearCache.run();
  }

  public static void clearUserStructureCaches(@NotNull ApplicationUser user) {
    for (CachingComponent cc : getCachingComponents()) {
      try {
        cc.clearUserCaches(user);
      } catch (Exception | LinkageError e) {
        logger.debug("Failed to clear caches for user {} {}", user, cc, e);
      }
    }
    // Logged even when the list was empty or every component failed.
    logger.info("Cleared caches for user " + user);
  }

  private static void clearCaches(@NotNull Iterable<CachingComponent> cachingComponents) {
    for (CachingComponent cc : cachingComponents) {
      try {
        cc.clearCaches();
      } catch (Exception | LinkageError e) {
        logger.debug("Failed to clear caches for {}", cc, e);
      }
    }
    logger.info("Cleared all caches");
  }

  @NotNull
  private static List<CachingComponent> getCachingComponents() {
    // with clearing disabled no components are looked up, so every clear does nothing
    if (!throttledClearCache.isEnabled()) {
      return Collections.emptyList();
    }
    try {
      return ComponentAccessor.getPluginAccessor().getEnabledModulesByClass(CachingComponent.class);
    } catch (Exception | LinkageError e) {
      logger.warn("cannot clear caches: " + e);
      return Collections.emptyList();
    }
  }
}
