/*
 * Combines the lifecycle-aware base with the StoppedChecker interface; check simply delegates to
 * the base class.
 */
package com.almworks.structure.gantt.lifecycle;

import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.gantt.StoppedChecker;

public class GanttStoppedChecker extends LifecycleAwareComponent implements StoppedChecker {
  @Override
  public void check() {
    super.check();
  }
}
