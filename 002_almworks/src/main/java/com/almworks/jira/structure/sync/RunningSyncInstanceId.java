package com.almworks.jira.structure.sync;

import org.jetbrains.annotations.Nullable;

/**
 * The id of the synchronizer instance that the current thread is running, so that the changes it makes are
 * recorded as made by that synchronizer; null when the thread runs none.
 */
public class RunningSyncInstanceId {
  private static final ThreadLocal<Long> ID = new ThreadLocal<>();

  @Nullable
  public static Long get() {
    return ID.get();
  }

  /**
   * Null removes the entry rather than storing null, so the thread keeps nothing; get returns null
   * either way.
   */
  public static void set(@Nullable Long instanceId) {
    if (instanceId == null) ID.remove();
    else ID.set(instanceId);
  }
}
