/*
 * Declares a lookup from a root id to a map of long keys to long bar work values.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongLongMap;

public interface BarsWorkProvider {
  LongLongMap getBarWorkAttributes(long rootId);
}
