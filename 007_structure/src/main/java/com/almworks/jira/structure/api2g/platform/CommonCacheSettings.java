package com.almworks.jira.structure.api2g.platform;

import java.util.concurrent.TimeUnit;

/**
 * Expiration and size settings for a cache; an instance left unset has a timeout of 0, a null time
 * unit and a max size of 0.
 */
public class CommonCacheSettings {
  public static final CommonCacheSettings DEFAULT = new CommonCacheSettings();

  private TimeUnit myExpireTimeUnit;
  private long myExpireTimeout;
  private int myMaxSize;

  public CommonCacheSettings expireAfterAccess(long timeout, TimeUnit unit) {
    myExpireTimeout = timeout;
    myExpireTimeUnit = unit;
    return this;
  }

  /**
   * The global property "structure.cache.expiration-override" wins over propertyKey, so one
   * setting changes every cache built here. For example, with neither property set, fastExpiring
   * gives 60 seconds.
   */
  public static CommonCacheSettings expireInSeconds(String propertyKey, long defaultSeconds) {
    Long timeout = Long.getLong("structure.cache.expiration-override");
    if (timeout == null)
      timeout = Long.getLong(propertyKey, defaultSeconds);
    // Cannot fail, because Long.getLong with a default never returns null.
    assert timeout != null;
    return new CommonCacheSettings().expireAfterAccess(timeout, TimeUnit.SECONDS);
  }

  /**
   * Purpose of the cached item is known to be:
   * <ul>
   *   <li>A control characteristic.
   *   <li>A response to an expensive query, where at least one parameter may change often.
   * </ul>
   * Base expiration timeout: <b>60 seconds</b>.
   * @param propertyKey key for the system property which allows to override the expiration time in seconds
   */
  public static CommonCacheSettings fastExpiring(String propertyKey) {
    return expireInSeconds(propertyKey, 60);
  }

  /**
   * Purpose of the cached item is known to be:
   * <ul>
   *   <li>A response to an expensive query, where it's unlikely but quite possible that any of its parameters change.
   * </ul>
   * Base expiration timeout: <b>10 minutes</b>.
   * @param propertyKey key for the system property which allows to override the expiration time in seconds
   */
  public static CommonCacheSettings moderatelyExpiring(String propertyKey) {
    return expireInSeconds(propertyKey, 600);
  }

  /**
   * Purpose of the cached item is known to be:
   * <ul>
   *   <li>Some heavy and/or often-used object.
   *   <li>Non-varying metadata of a complex entity.
   * </ul>
   * Base expiration timeout: <b>60 minutes</b>.
   * @param propertyKey key for the system property which allows to override the expiration time in seconds
   */
  public static CommonCacheSettings slowlyExpiring(String propertyKey) {
    return expireInSeconds(propertyKey, 3600);
  }

  public TimeUnit getExpireTimeUnit() {
    return myExpireTimeUnit;
  }

  public long getExpireTimeout() {
    return myExpireTimeout;
  }

  /**
   * Sets the size limit; it is 0 unless this method is called.
   */
  public CommonCacheSettings maximumSize(int limit) {
    myMaxSize = limit;
    return this;
  }

  public int getMaxSize() {
    return myMaxSize;
  }
}
