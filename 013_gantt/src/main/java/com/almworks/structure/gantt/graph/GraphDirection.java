/*
 * Two-constant direction whose reverse() maps each constant to the other.
 */
package com.almworks.structure.gantt.graph;

public enum GraphDirection {
  FORWARD, BACKWARD;

  public GraphDirection reverse() {
    return this == FORWARD ? BACKWARD : FORWARD;
  }
}
