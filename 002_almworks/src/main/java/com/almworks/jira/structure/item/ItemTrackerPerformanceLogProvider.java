/*
 * Exposes the performance logs of the item tracker that DelegatingItemTracker chose, reading that
 * delegate once at construction and returning null when the delegate does not provide logs itself.
 */
package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;

import org.jetbrains.annotations.Nullable;

public class ItemTrackerPerformanceLogProvider implements PerformanceLogProvider {

  private final ItemTracker myItemTrackerInUse;

  public ItemTrackerPerformanceLogProvider(final DelegatingItemTracker delegatingItemTracker) {
    myItemTrackerInUse = delegatingItemTracker.getDelegate();
  }

  @Override
  @Nullable
  public NodeInfo getLogs() {
    return (myItemTrackerInUse instanceof PerformanceLogProvider) ?
        ((PerformanceLogProvider) myItemTrackerInUse).getLogs() :
        null;
  }
}
