/*
 * Node subtype for a milestone row, carrying a milestone date and a resolution date. It passes
 * null progress to Node. GraphBuilder leaves both dates null when the row is auto-scheduled.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttConstraint;
import com.almworks.structure.gantt.storage.id.GanttId;

import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Milestone extends Node {
  /**
   * Both dates were checked by GraphBuilder.getDateTime to be in the resource time zone before
   * being stored.
   */
  private final LocalDateTime myMilestoneDate;
  private final LocalDateTime myResolutionDate;

  public Milestone(long rowId, @NotNull GanttId identity, @Nullable GanttConstraint constraint,
                   @Nullable LocalDateTime milestoneDate, @Nullable LocalDateTime resolutionDate, boolean available,
                   boolean resolved, boolean autoSchedule, @Nullable Object security, @Nullable Long parentId, int connectedSubtasksCount) {
    super(rowId, identity, constraint, available, resolved, null, BarType.MILESTONE, autoSchedule, security, parentId, connectedSubtasksCount);
    myMilestoneDate = milestoneDate;
    myResolutionDate = resolutionDate;
  }

  @Nullable
  public LocalDateTime getMilestoneDate() {
    return myMilestoneDate;
  }

  @Nullable
  public LocalDateTime getResolutionDate() {
    return myResolutionDate;
  }
}
