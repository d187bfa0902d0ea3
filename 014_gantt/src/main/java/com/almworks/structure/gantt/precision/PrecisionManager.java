/*
 * Holds a start adjuster, which truncates to a precision, and a finish adjuster, which rounds up
 * to it. create builds both from one Precision, so start and finish dates are snapped at the same
 * granularity.
 */
package com.almworks.structure.gantt.precision;

import com.atlassian.annotations.PublicApi;

@PublicApi
public class PrecisionManager {
  private final PrecisionAdjuster myStartAdjuster;
  private final PrecisionAdjuster myFinishAdjuster;

  public PrecisionManager(PrecisionAdjuster startAdjuster, PrecisionAdjuster finishAdjuster) {
    myStartAdjuster = startAdjuster;
    myFinishAdjuster = finishAdjuster;
  }

  public PrecisionAdjuster getStartAdjuster() {
    return myStartAdjuster;
  }

  public PrecisionAdjuster getFinishAdjuster() {
    return myFinishAdjuster;
  }

  public static PrecisionManager create(Precision precision) {
    return new PrecisionManager(new PrecisionAdjuster(precision, true), new PrecisionAdjuster(precision, false));
  }
}
