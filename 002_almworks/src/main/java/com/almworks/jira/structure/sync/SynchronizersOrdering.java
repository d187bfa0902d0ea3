package com.almworks.jira.structure.sync;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The order in which the synchronization job runs the pending synchronizers: by synchronizer module, then by
 * instance id (the order of installation), so that each job run takes them in the same order.
 */
public class SynchronizersOrdering {
  /**
   * Instances without a module key go after all others; among equal keys the lower id comes first.
   */
  private static final Comparator<OrderableSynchronizerData> ORDER =
    Comparator.comparing(OrderableSynchronizerData::getSynchronizerModuleKey, Comparator.nullsLast(Comparator.<String>naturalOrder()))
      .thenComparingLong(OrderableSynchronizerData::getId);

  public void sortPendingSynchronizers(@Nullable List<? extends OrderableSynchronizerData> syncs) {
    // A null or one-element list is left alone; any other list is sorted in place, so it must be
    // modifiable.
    if (syncs != null && syncs.size() > 1) syncs.sort(ORDER);
  }

  public interface OrderableSynchronizerData {
    String getSynchronizerModuleKey();

    long getId();
  }
}
