/*
 * Loads values for a collection of keys in one call, returned as a map.
 */
package com.almworks.structure.commons.platform.bulkload;

import java.util.Collection;
import java.util.Map;

public interface BulkLoadProcedure<K, V> {
  Map<K, V> load(Collection<K> keys);
}
