package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

import java.util.concurrent.TimeUnit;

interface CacheEnv {

  /**
   * true means that forest cache entries would be soft-referenced.
   */
  boolean isForestCacheSoft();

  /**
   * Timeout of global forest cache entries, in ms.
   */
  long getForestCacheTimeout();

  /**
   * Maximum number of forest cache entries.
   */
  int getForestCacheMaximumEntries();

  /**
   * Concurrency of forest cache.
   */
  int getForestCacheConcurrency();


  /**
   * Every setting is read from a dark feature on each call, falling back to the defaults below.
   */
  class ProductionEnv implements CacheEnv {
    private static final boolean DEFAULT_SOFT = true;
    /**
     * 30 min = 1,800,000 ms.
     */
    private static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(30);  // 30 minutes
    /**
     * Negative values for the limit and concurrency are defaults passed on unchanged. How they are
     * interpreted is left to the cache that reads them.
     */
    private static final int DEFAULT_LIMIT = -1;
    private static final int DEFAULT_CONCURRENCY = -1;

    @Override
    public boolean isForestCacheSoft() {
      return DarkFeatures.getBoolean("almworks.aggregates.dev.cache.global.softrefs", DEFAULT_SOFT);
    }

    @Override
    public long getForestCacheTimeout() {
      return DarkFeatures.getLong("almworks.aggregates.dev.cache.global.timeout", DEFAULT_TIMEOUT);
    }

    @Override
    public int getForestCacheMaximumEntries() {
      return DarkFeatures.getInteger("almworks.aggregates.dev.cache.global.limit", DEFAULT_LIMIT);
    }

    @Override
    public int getForestCacheConcurrency() {
      return DarkFeatures.getInteger("almworks.aggregates.dev.cache.global.concurrency", DEFAULT_CONCURRENCY);
    }
  }
}
