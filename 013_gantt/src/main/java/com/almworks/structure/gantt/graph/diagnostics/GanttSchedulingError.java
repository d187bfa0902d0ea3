package com.almworks.structure.gantt.graph.diagnostics;

/**
 * Scheduling a chart failed (e.g. it does not finish in a reasonable number of steps); each stage attaches what it
 * knew to {@link #diagnostics()} on the way out.
 */
public class GanttSchedulingError extends GraphSchedulingError {
  /**
   * Only the message is set here; the stages the error passes attach their diagnostics.
   */
  public GanttSchedulingError(String message) {
    super(message);
  }
}
