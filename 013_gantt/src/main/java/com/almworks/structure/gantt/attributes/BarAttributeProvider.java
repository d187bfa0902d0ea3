/*
 * Contract for sources of per-bar Gantt attributes: a provider maps requested gantt issue ids to
 * the attributes it sets, says whether it can apply an estimate change, and clamps manual-date
 * timestamps.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongSet;
import com.almworks.structure.gantt.UpdateHandler;
import com.almworks.structure.gantt.services.change.EstimateChange;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface BarAttributeProvider extends UpdateHandler {
  /**
   * Returns a map of ganttIssueIds to attributes they want to set.
   */
  @NotNull
  Map<Long, GanttAttributes> getAttributes(@NotNull LongSet ganttIssueIds);

  boolean canApply(@NotNull EstimateChange estimateChange);

  /**
   * Both bounds come from system properties, and Long.getLong falls back to the given default when
   * a property is absent or not a number.
   */
  long MIN_MANUAL_DATE_TIMESTAMP = Long.getLong("structure.gantt.scheduling.minimumTimestamp", 0);
  long MAX_MANUAL_DATE_TIMESTAMP = Long.getLong("structure.gantt.scheduling.maximumTimestamp", 64060588800000L); //let it be year 4000, just huge

  /**
   * Caps at the maximum first, then lifts to the minimum; with the default minimum 0, ts = -5
   * returns 0, and a configured minimum above the maximum makes every result the minimum.
   */
  default long constraintTimestamp(long ts) {
    return Math.max(Math.min(ts, MAX_MANUAL_DATE_TIMESTAMP), MIN_MANUAL_DATE_TIMESTAMP);
  }
}
