/*
 * Provides a reusable function that empties any cache passed to it. It returns null because its
 * result type is Void.
 */
package com.almworks.jira.structure.api2g.platform;

import com.almworks.jira.structure.util.La;

public final class Caches {
  public static final La<Cache<?, ?>, Void> INVALIDATE_ALL = new La<Cache<?, ?>, Void>() {
    @Override
    public Void la(Cache<?, ?> cache) {
      cache.invalidateAll();
      return null;
    }
  };

  private Caches() {
  }
}
