package com.almworks.jira.structure.attribute.statistics;

import com.almworks.integers.IntList;
import com.almworks.jira.structure.statistics.perf.PerformanceEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Events of the attribute system that the performance tracker counts.
 */
public enum AttributePerformanceEvent implements PerformanceEvent {
  /**
   * Each constant is one counter; count(event) adds 1 and count(event, n) adds n.
   */
  REQUESTS_WITH_SPEC,
  REQUESTS_WITH_FOREST,
  REQUESTS_WITH_ITEMS,
  REQUESTS_WITH_ITEM_FOREST,
  REQUESTS_CONSISTENT,
  UPDATE_CHECKS_WITH_SPEC,
  UPDATE_CHECKS_WITH_ITEM_FOREST,
  CONSISTENT_LOAD_SUCCESS,
  CONSISTENT_LOAD_FAILED,
  CANCELLED_LOAD,
  CLEAR_CACHES,
  CLEAR_USER_CACHES,
  FOREST_TOTAL_UPDATE,
  FOREST_INCREMENTAL_UPDATE,
  FOREST_INCREMENTAL_UPDATE_ENTRIES,
  /**
   * Counted by item cache validation: TOTAL for a full update, INCREMENTAL once per partial
   * update, and ENTRIES by the number of affected items.
   */
  ITEM_TOTAL_UPDATE,
  ITEM_INCREMENTAL_UPDATE,
  ITEM_INCREMENTAL_UPDATE_ENTRIES,
  INCOHERENT_CACHE_VALIDATION_FOREST,
  INCOHERENT_CACHE_VALIDATION_FAILURE,
  LOADER_FAILURE,
  LOADER_PRELOAD_FAILURE,
  PROCESS_CREATION_FAILED,
  PROCESS_CREATION_LIMIT_REACHED,
  PROVISION_EXCEPTION,
  ROW_INVALID,
  STRUCTURE_EXCEPTION;

  /** No event is counted in bins: each has one. */
  @Nullable
  @Override
  public IntList getBins() {
    return null;
  }
}
