/*
 * Clears the caches of all enabled CachingComponent plugin modules, either for everyone or for one
 * user. Full clears go through a ThrottledRunnable built with CLEAR_CACHE_INTERVAL rather than
 * running directly. That runnable's enabled flag also gates per-user clearing, because
 * getCachingComponents returns an empty list while it is disabled. A failure in one component is
 * logged at debug level and skipped, so the remaining components are still cleared.
 */
package com.almworks.jira.structure.services.cache;

import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.util.ThrottledRunnable;
import com.almworks.jira.structure.util.ThrottledRunnableImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheUtil {
  private static final Logger logger = LoggerFactory.getLogger(CacheUtil.class);

  /**
   * Read once at class load from the system property, default 1000, so changing the property later
   * has no effect.
   */
  private static final Long CLEAR_CACHE_INTERVAL = Long.getLong("structure.clear.cache.min.interval", 1000L);

  /**
   * Fetches the components on every run, so modules enabled after class load are included.
   */
  private static final ThrottledRunnable throttledClearCache = ThrottledRunnableImpl.throttle(CLEAR_CACHE_INTERVAL, "clear-caches", false, new Runnable() {
    @Override
    public void run() {
      clearCaches(getCachingComponents());
    }
  });

  public static void enableClearingCaches(boolean enable) {
    throttledClearCache.setEnabled(enable);
  }

  /**
   * Goes through the throttle instead of calling clearCaches directly.
   */
  public static void clearAllCaches() {
    throttledClearCache.run();
  }

  private static void clearCaches(@NotNull Iterable<CachingComponent> cachingComponents) {
    for (final CachingComponent cc : cachingComponents) {
      try {
        cc.clearCaches();
      } catch (Exception|LinkageError e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Failed to clear caches for " + cc, e);
        }
      }
    }
    // Logged even when components failed or none were found.
    logger.info("Cleared all caches");
  }

  public static void clearUserCaches(@NotNull ApplicationUser user) {
    clearUserCaches(user, getCachingComponents());
  }

  private static void clearUserCaches(@NotNull ApplicationUser user, @NotNull Iterable<CachingComponent> cachingComponents) {
    for (final CachingComponent cc : cachingComponents) {
      try {
        cc.clearUserCaches(user);
      } catch (Exception|LinkageError e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Failed to clear caches for user " + user + " " + cc, e);
        }
      }
    }
    logger.info("Cleared caches for user " + user);
  }


  @NotNull
  private static List<CachingComponent> getCachingComponents() {
    // When disabled both clear paths get an empty list and do nothing but log.
    if (!throttledClearCache.isEnabled()) {
      return Collections.emptyList();
    }
    try {
      return ComponentAccessor.getPluginAccessor().getEnabledModulesByClass(CachingComponent.class);
    } catch (Exception|LinkageError e) {
      if (logger.isDebugEnabled()) {
        logger.debug("problem retrieving CachingComponent instances, cannot clear caches", e);
      } else {
        logger.warn("cannot clear caches: " + e);
      }
      return Collections.emptyList();
    }
  }
}
