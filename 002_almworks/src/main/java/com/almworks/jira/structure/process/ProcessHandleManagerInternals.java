package com.almworks.jira.structure.process;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the maintenance tasks do with the stored process states.
 */
public interface ProcessHandleManagerInternals {
  /**
   * Deletes the stored state of the process with the id.
   */
  void delete(long id);

  /** Deletes the process states last changed before the time, except the ones listed. */
  void deleteBefore(long timestamp, @NotNull List<Long> excludeIds);
}
