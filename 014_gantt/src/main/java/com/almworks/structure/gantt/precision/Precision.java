/*
 * Maps each of the three scheduling precisions (day, hour and minute) to the ChronoUnit whose size
 * it stands for.
 */
package com.almworks.structure.gantt.precision;

import com.atlassian.annotations.PublicApi;

import java.time.temporal.ChronoUnit;

@PublicApi
public enum Precision {
  DAY(ChronoUnit.DAYS),
  HOUR(ChronoUnit.HOURS),
  MINUTE(ChronoUnit.MINUTES);

  private final ChronoUnit myUnit;

  Precision(ChronoUnit unit) {
    myUnit = unit;
  }

  public ChronoUnit unit() {
    return myUnit;
  }

}
