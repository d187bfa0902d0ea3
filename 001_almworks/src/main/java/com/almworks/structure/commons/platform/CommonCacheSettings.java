package com.almworks.structure.commons.platform;

import java.util.concurrent.TimeUnit;

/**
 * JIRA cache settings that are used both locally and for clustered caches
 */
@SuppressWarnings("UnusedDeclaration")
public class CommonCacheSettings {
  /**
   * This default has a null unit and a zero timeout and size, so it sets up no expiration and no
   * size limit.
   */
  public static final CommonCacheSettings DEFAULT = new CommonCacheSettings();

  private TimeUnit myExpireTimeUnit;
  private long myExpireTimeout;
  private int myMaxSize;
  private boolean myExpireAfterWrite;

  public CommonCacheSettings expireAfterAccess(long timeout, TimeUnit unit) {
    myExpireTimeout = timeout;
    myExpireTimeUnit = unit;
    myExpireAfterWrite = false;
    return this;
  }

  /**
   * Entries expire this long after they were put, however often they are read.
   */
  public CommonCacheSettings expireAfterWrite(long timeout, TimeUnit unit) {
    myExpireTimeout = timeout;
    myExpireTimeUnit = unit;
    myExpireAfterWrite = true;
    return this;
  }

  public static CommonCacheSettings expireAfterWriteInSeconds(String propertyKey, long defaultSeconds) {
    CommonCacheSettings settings = expireInSeconds(propertyKey, defaultSeconds);
    return settings.expireAfterWrite(settings.getExpireTimeout(), settings.getExpireTimeUnit());
  }

  /**
   * Whether the expiry counts from the write rather than from the last access.
   */
  public boolean isExpireAfterWrite() {
    return myExpireAfterWrite;
  }

  public static CommonCacheSettings expireInSeconds(String propertyKey, long defaultSeconds) {
    // When set, the system property structure.cache.expiration-override takes precedence over the
    // per-cache property, for every cache.
    Long timeout = Long.getLong("structure.cache.expiration-override");
    if (timeout == null)
      timeout = Long.getLong(propertyKey, defaultSeconds);
    // The value cannot be null here, because Long.getLong with a default argument returns that
    // default when the property is missing.
    assert timeout != null;
    return new CommonCacheSettings().expireAfterAccess(timeout, TimeUnit.SECONDS);
  }

  public static CommonCacheSettings fastExpiring(String propertyKey) {
    return expireInSeconds(propertyKey, 60);
  }

  public static CommonCacheSettings moderatelyExpiring(String propertyKey) {
    return expireInSeconds(propertyKey, 600);
  }

  public static CommonCacheSettings slowlyExpiring(String propertyKey) {
    return expireInSeconds(propertyKey, 60 * 60);
  }

  public TimeUnit getExpireTimeUnit() {
    return myExpireTimeUnit;
  }

  public long getExpireTimeout() {
    return myExpireTimeout;
  }

  public CommonCacheSettings maximumSize(int limit) {
    myMaxSize = limit;
    return this;
  }

  public int getMaxSize() {
    return myMaxSize;
  }
}
