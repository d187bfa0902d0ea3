/*
 * Caches values by key, computing a missing value with the given loader. NO_CACHING calls the
 * loader on every request, so nothing is ever kept.
 */
package com.almworks.jira.structure.expr.executor;

import java.util.function.Function;

public interface ExprCacheAccessor {
  ExprCacheAccessor NO_CACHING = new ExprCacheAccessor() {
    @Override
    public <K, V> V getCached(K key, Function<K, V> loadFunction) {
      return loadFunction.apply(key);
    }
  };

  <K, V> V getCached(K key, Function<K, V> loadFunction);

}
