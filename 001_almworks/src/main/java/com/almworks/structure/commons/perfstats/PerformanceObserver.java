package com.almworks.structure.commons.perfstats;

/**
 * Source of timing handles, each of which measures one observed operation.
 */
public interface PerformanceObserver<P, R> {

  /**
   * Starts the observation and returns a handle that resolves perf data.
   *
   * @param params Optional parameters.
   * @return Handle that can resolve the data.
   */
  PerformanceObserverHandle<R> observe(P params);

}
