/*
 * Adapts an EffectObserver to the PerformanceLogProvider interface by returning its preparation
 * logs as a NodeInfo tree.
 */
package com.almworks.jira.structure.perfstats.providers;

import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.perfstats.observers.EffectObserver;

import org.jetbrains.annotations.Nullable;

public class EffectPreparationLogProvider implements PerformanceLogProvider {

  private final EffectObserver myEffectObserver;

  public EffectPreparationLogProvider(EffectObserver effectObserver) {
    myEffectObserver = effectObserver;
  }

  @Override
  public @Nullable NodeInfo getLogs() {
    // Delegates on every call with no caching here; a null result passes straight through, as the
    // annotation allows.
    return myEffectObserver.getPreparationLogs();
  }
}
