package com.almworks.structure.gantt.attributes;

import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttBar;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GanttSharedAttributesTest {
  /**
   * Only the bar type, total slack and manual start vary; the duration fields are 3_600_000 ms,
   * one hour.
   */
  private static GanttBar bar(BarType type, long totalSlack, boolean manualStart) {
    return new GanttBar(type, 1L, 0L, 3_600_000L, manualStart, false, false, false, false, false,
      3_600_000L, 3_600_000L, null, 0.0, 0L, totalSlack, 0L, null, null, null, null,
      null, null, null, false, true, false, 0, false, 0L, 0L, false, false, false, null, 0, 0L);
  }

  @Test
  void criticalPathHoldsOnlyTasksWithoutSlack() {
    assertTrue(GanttSharedAttributesKt.isCriticalPath(bar(BarType.TASK, 0L, false)));
    assertFalse(GanttSharedAttributesKt.isCriticalPath(bar(BarType.TASK, 60_000L, false)));
    // Zero slack is not enough on its own: a milestone with no slack is still off the critical
    // path.
    assertFalse(GanttSharedAttributesKt.isCriticalPath(bar(BarType.MILESTONE, 0L, false)));
  }

  @Test
  void aManualDateMakesTheBarManual() {
    assertTrue(GanttSharedAttributesKt.isManual(bar(BarType.TASK, 0L, true)));
    assertFalse(GanttSharedAttributesKt.isManual(bar(BarType.TASK, 0L, false)));
  }
}
