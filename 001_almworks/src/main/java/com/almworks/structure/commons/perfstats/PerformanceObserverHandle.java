/*
 * Ends an observation; resolve returns the elapsed milliseconds.
 */
package com.almworks.structure.commons.perfstats;

public interface PerformanceObserverHandle<R> {

  default long resolve() {
    return resolve(null);
  }

  long resolve(R result);

}
