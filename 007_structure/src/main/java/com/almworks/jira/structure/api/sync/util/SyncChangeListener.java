package com.almworks.jira.structure.api.sync.util;

import com.almworks.integers.LongIterable;

/**
 * Listens for inserted and moved rows.
 */
public interface SyncChangeListener {
  /**
   * Reports rows inserted under parent; onMove reports one row given newParent.
   */
  public void onInsert(long parent, LongIterable inserted);
  public void onMove(long row, long newParent);
}
