/*
 * Adapts a ForestUpdateObserver to the PerformanceLogProvider interface by returning that
 * observer's logs unchanged.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.perfstats.observers.ForestUpdateObserver;

import org.jetbrains.annotations.Nullable;

public class ForestUpdatePerformanceLogProvider implements PerformanceLogProvider {
  private final ForestUpdateObserver myForestUpdateObserver;

  public ForestUpdatePerformanceLogProvider(ForestUpdateObserver forestUpdateObserver) {
    myForestUpdateObserver = forestUpdateObserver;
  }

  @Nullable
  @Override
  public NodeInfo getLogs() {
    // Each call asks the observer afresh; nothing is cached here, and a null result is returned as
    // is.
    return myForestUpdateObserver.getLogs();
  }
}
