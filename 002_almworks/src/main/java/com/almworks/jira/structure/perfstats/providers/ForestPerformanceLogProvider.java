/*
 * Adapts a ForestsStatsContainer to the PerformanceLogProvider interface by returning its forests
 * info as the log node.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.perfstats.observers.ForestsStatsContainer;

import org.jetbrains.annotations.Nullable;

public class ForestPerformanceLogProvider implements PerformanceLogProvider {
  private final ForestsStatsContainer myForestsStatsContainer;

  public ForestPerformanceLogProvider(ForestsStatsContainer forestsStatsContainer) {
    myForestsStatsContainer = forestsStatsContainer;
  }

  @Override
  public @Nullable NodeInfo getLogs() {
    // Each call asks the container afresh; nothing is cached here, and a null result is returned
    // as is.
    return myForestsStatsContainer.getForestsInfo();
  }
}
