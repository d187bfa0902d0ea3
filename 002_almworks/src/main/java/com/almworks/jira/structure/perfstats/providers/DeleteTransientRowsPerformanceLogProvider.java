/*
 * Exposes the observer's transient-row entries through the PerformanceLogProvider interface, so
 * they can be read wherever log providers are read.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.perfstats.observers.DeleteTransientRowsObserver;

import org.jetbrains.annotations.Nullable;

public class DeleteTransientRowsPerformanceLogProvider implements PerformanceLogProvider {
  private final DeleteTransientRowsObserver myDeleteTransientRowsObserver;

  public DeleteTransientRowsPerformanceLogProvider(DeleteTransientRowsObserver deleteTransientRowsObserver) {
    myDeleteTransientRowsObserver = deleteTransientRowsObserver;
  }

  @Override
  @Nullable
  public NodeInfo getLogs() {
    // Each call builds a fresh node from whatever entries the observer's buffer holds at that
    // moment.
    return myDeleteTransientRowsObserver.getLogs();
  }
}
