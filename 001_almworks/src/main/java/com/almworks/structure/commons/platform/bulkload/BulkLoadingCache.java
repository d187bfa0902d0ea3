/*
 * Combines a key-value cache with bulk preloading of keys ahead of lookups.
 */
package com.almworks.structure.commons.platform.bulkload;

import com.almworks.structure.commons.platform.Cache;

public interface BulkLoadingCache<K, V> extends Cache<K, V>, BulkLoading<K> {
}
