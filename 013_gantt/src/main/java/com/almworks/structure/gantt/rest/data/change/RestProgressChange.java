/*
 * REST change for a bar's progress, carrying the spent-finish date-time id before and after, and
 * dispatched to the visitor's progress handler.
 */
package com.almworks.structure.gantt.rest.data.change;

public class RestProgressChange extends RestBarAttributeChange {
  public long oldSpentFinishDateTimeId;
  public long newSpentFinishDateTimeId;

  @Override
  public <T> T accept(RestGanttChangeVisitor<T> visitor) {
    return visitor.visitProgressChange(this);
  }

  @Override
  public String toString() {
    return "RestProgressChange{" +
        "oldSpentFinishDateTimeId=" + oldSpentFinishDateTimeId +
        ", newSpentFinishDateTimeId=" + newSpentFinishDateTimeId +
        '}';
  }
}
