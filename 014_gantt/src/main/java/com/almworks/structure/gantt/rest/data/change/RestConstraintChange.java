/*
 * Holds a bar constraint change as its old and new values. It routes itself to the visitor's
 * constraint handler, so callers need no type checks.
 */
package com.almworks.structure.gantt.rest.data.change;

import com.almworks.structure.gantt.rest.data.RestBarConstraint;

public class RestConstraintChange extends RestBarAttributeChange {
  public RestBarConstraint newConstraint;
  public RestBarConstraint oldConstraint;

  @Override
  public <T> T accept(RestGanttChangeVisitor<T> visitor) {
    return visitor.visitConstraintChange(this);
  }

  @Override
  public String toString() {
    return "RestConstraintChange{" +
        "oldConstraint=" + oldConstraint +
        ", newConstraint=" + newConstraint +
        '}';
  }
}
