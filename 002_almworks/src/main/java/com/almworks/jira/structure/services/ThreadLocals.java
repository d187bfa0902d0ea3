/*
 * Holds the instance id of the running sync for each thread; passing null removes the entry rather
 * than storing null.
 */
package com.almworks.jira.structure.services;

import org.jetbrains.annotations.Nullable;

class ThreadLocals {
  private static final ThreadLocal<Long> RUNNING_SYNC_INSTANCE_ID = new ThreadLocal<Long>();

  static Long getRunningSyncInstanceId() {
    return RUNNING_SYNC_INSTANCE_ID.get();
  }

  static void setRunningSyncInstanceId(@Nullable Long id) {
    if (id == null) {
      RUNNING_SYNC_INSTANCE_ID.remove();
    } else {
      RUNNING_SYNC_INSTANCE_ID.set(id);
    }
  }
}
