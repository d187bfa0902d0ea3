/*
 * Single-method contract that maps a remote GanttChange to a Result wrapping a GanttChange.
 */
package com.almworks.structure.gantt.services;

import com.almworks.structure.gantt.services.change.GanttChange;

@FunctionalInterface
interface EffectApplier {
  Result<GanttChange> apply(GanttChange remoteChange);
}
