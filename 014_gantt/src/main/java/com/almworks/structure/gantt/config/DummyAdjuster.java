/*
 * Identity TemporalAdjuster: adjustInto hands back the same temporal object it receives, with no
 * copy or change.
 */
package com.almworks.structure.gantt.config;

import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;

/**
 * Leaves the temporal unchanged.
 */
@SuppressWarnings("unused")
class DummyAdjuster implements TemporalAdjuster {
  @Override
  public Temporal adjustInto(Temporal temporal) {
    return temporal;
  }
}
